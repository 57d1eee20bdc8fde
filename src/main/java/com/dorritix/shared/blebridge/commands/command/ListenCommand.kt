package com.dorritix.shared.blebridge.commands.command

import com.dorritix.shared.data.encryption.EncryptionMode

/**
 * A command whose values arrive as notifications from its characteristic. Encryption defaults to
 * NONE unless a subclass asks for it.
 */
abstract class ListenCommand<Response>(
    name: String,
    encryptionMode: EncryptionMode = EncryptionMode.NONE
) : Command<Response>(name = name, encryptionMode = encryptionMode)
