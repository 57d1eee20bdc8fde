/*
 * Declares the write command for joining an open WiFi network, with failures typed as
 * GattWriteError.Wifi. It passes only a name, so it requests no encryption mode of its own.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.WifiConnectionInfo
import com.dorritix.shared.domain.model.errors.GattWriteError
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/**
 * Connects to an open WiFi network.
 */
class ConnectToWifiOpen : WriteCommandWithError<
        WifiConnectionInfo.WifiSimpleConnectionInfo.WifiOpenConnectionInfo,
        GattWriteError.Wifi,
        >(name = "ConnectToWifiOpen") {
    override val uuid: UUID = uuidFrom("a9477534-f430-41f8-9d42-f879e47a6f96")
    /**
     * Command.encode runs this serializer through commandJson before encryption.
     */
    override val kSerializer: KSerializer<WifiConnectionInfo.WifiSimpleConnectionInfo.WifiOpenConnectionInfo> =
        serializer<WifiConnectionInfo.WifiSimpleConnectionInfo.WifiOpenConnectionInfo>()
}
