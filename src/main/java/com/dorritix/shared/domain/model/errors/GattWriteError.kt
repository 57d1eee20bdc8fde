/*
 * Models errors from BLE GATT writes as singleton objects, each taking its numeric code from a
 * CommanderErrorCode through the code() delegate. Marker interfaces Wifi, Headset and AppSwitch
 * group which errors each feature may return, and Basic errors belong to all three.
 * getGenericCommanderError turns a raw code into one of these objects.
 */
package com.dorritix.shared.domain.model.errors

import com.diamondedge.logging.logging

sealed interface GattWriteError {
    val code: Int

    /**
     * Extending all three feature interfaces lets Timeout and Unknown be returned wherever a
     * feature-specific error type is expected.
     */
    sealed interface Basic : Wifi, Headset, AppSwitch
    sealed interface Wifi : GattWriteError
    sealed interface Headset : GattWriteError
    sealed interface AppSwitch : GattWriteError

    // Basic Errors
    object Timeout : GattWriteError.Basic,
        GattWriteError by code(CommanderErrorCode.Timeout)

    object Unknown : GattWriteError.Basic,
        GattWriteError by code(CommanderErrorCode.Unknown)

    // Wifi Errors
    object WrongPassword : GattWriteError.Wifi,
        GattWriteError by code(CommanderErrorCode.WrongPassword)

    /**
     * Implements no feature interface, so it fits only where plain GattWriteError is expected.
     */
    object HandlerNotFound : GattWriteError by code(CommanderErrorCode.HandlerNotFound)

    // Headset Errors
    object FailedBondingToDevice : GattWriteError.Headset,
        GattWriteError by code(CommanderErrorCode.FailedBondingToDevice)

    object FailedConnectingToDevice : GattWriteError.Headset,
        GattWriteError by code(CommanderErrorCode.FailedConnectingToDevice)

    companion object {
        private val log = logging()

        /**
         * Example: 135 gives WrongPassword, while 99 or null gives Unknown.
         */
        fun getGenericCommanderError(code: Int?): GattWriteError {
            log.debug { "Trying to convert $code" }
            if (code == null) return Unknown
            val commanderError = CommanderErrorCode.entries.firstOrNull {
                it.code == code
            }
            if (commanderError == null) {
                log.debug { "No error found for code $code, defaulting to Unknown" }
            }
            // The when covers every enum entry, so a new entry needs a branch here.
            return when (commanderError ?: CommanderErrorCode.Unknown) {
                CommanderErrorCode.Timeout -> Timeout
                CommanderErrorCode.WrongPassword -> WrongPassword
                CommanderErrorCode.Unknown -> Unknown
                CommanderErrorCode.HandlerNotFound -> HandlerNotFound
                CommanderErrorCode.FailedBondingToDevice -> FailedBondingToDevice
                CommanderErrorCode.NotFound -> NotFound
                CommanderErrorCode.FailedConnectingToDevice -> FailedConnectingToDevice
                CommanderErrorCode.NotAllowed -> NotAllowed
            }
        }

        /**
         * require throws IllegalArgumentException at the first enum code found in
         * takenBleCodesSet.
         */
        fun checkErrorCodes() {
            CommanderErrorCode.entries.forEach {
                require(!takenBleCodesSet.contains(it.code)) {
                    "Cannot use duplicated BLE code $it with ${it.code}"
                }
            }
        }
    }

    // Headset and App Switch
    object NotFound : AppSwitch,
        Headset,
        GattWriteError by code(CommanderErrorCode.NotFound)

    // App Switch
    object NotAllowed : AppSwitch,
        GattWriteError by code(CommanderErrorCode.NotAllowed)
}
