/*
 * Fixes the error type of write commands to GattWriteError.Basic and passes the name and
 * encryption mode, NONE by default, to WriteCommandWithError.
 */
package com.dorritix.shared.blebridge.commands.command

import com.dorritix.shared.data.encryption.EncryptionMode
import com.dorritix.shared.domain.model.errors.GattWriteError

abstract class WriteCommand<Request>(
    name: String,
    encryptionMode: EncryptionMode = EncryptionMode.NONE
) : WriteCommandWithError<Request, GattWriteError.Basic>(name, encryptionMode)
