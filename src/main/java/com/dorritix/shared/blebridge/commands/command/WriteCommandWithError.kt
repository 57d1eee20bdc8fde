/*
 * Base for write commands that fixes an error type E, bounded by GattWriteError, and forwards the
 * name and the encryption mode, NONE by default, to Command.
 */
package com.dorritix.shared.blebridge.commands.command

import com.dorritix.shared.data.encryption.EncryptionMode
import com.dorritix.shared.domain.model.errors.GattWriteError

abstract class WriteCommandWithError<Request, E : GattWriteError>(
    name: String,
    encryptionMode: EncryptionMode = EncryptionMode.NONE
) : Command<Request>(name = name, encryptionMode = encryptionMode)
