package com.dorritix.shared.blebridge.link

import com.dorritix.shared.blebridge.commands.command.Action
import com.dorritix.shared.blebridge.commands.command.Command

/**
 * Commands that can be executed to read/write/send to a characteristic
 */
sealed interface RequesterAction<T : Command<*>> : Action<T>
