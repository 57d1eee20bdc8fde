/*
 * Lists each commander error with the integer code that GattWriteError.getGenericCommanderError
 * matches incoming codes against.
 */
package com.dorritix.shared.domain.model.errors

internal enum class CommanderErrorCode(val code: Int) {
    Timeout(27),
    WrongPassword(135),
    Unknown(20),
    HandlerNotFound(21),
    FailedBondingToDevice(24),
    NotFound(26),
    FailedConnectingToDevice(28),
    NotAllowed(29)
}
