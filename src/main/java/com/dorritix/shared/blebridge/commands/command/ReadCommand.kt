package com.dorritix.shared.blebridge.commands.command

import com.dorritix.shared.data.encryption.EncryptionMode

/**
 * A command whose value is read from its characteristic. Encryption defaults to NONE unless a
 * subclass asks for it.
 */
abstract class ReadCommand<Response>(
    name: String,
    encryptionMode: EncryptionMode = EncryptionMode.NONE
) : Command<Response>(name = name, encryptionMode = encryptionMode)
