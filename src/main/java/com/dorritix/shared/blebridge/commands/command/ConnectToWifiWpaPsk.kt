/*
 * Declares the write command for joining a WPA/PSK network, requesting EncryptionMode.IF_SUPPORTED
 * and typing failures as GattWriteError.Wifi. Its name string, ConnectToWifiWPA_PSK, differs from
 * the class name.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.data.encryption.EncryptionMode
import com.dorritix.shared.domain.model.WifiConnectionInfo
import com.dorritix.shared.domain.model.errors.GattWriteError
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/**
 * Connects to a WiFi network using WPA/PSK encryption.
 */
class ConnectToWifiWpaPsk : WriteCommandWithError<
        WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo,
        GattWriteError.Wifi,
        >(
    name = "ConnectToWifiWPA_PSK",
    encryptionMode = EncryptionMode.IF_SUPPORTED,
) {
    override val uuid: UUID = uuidFrom("27e8e6dc-b016-44e9-93a0-c4c01676eed9")
    /**
     * Because encodeDefaults is on in commandJson, default-valued fields of the connection info
     * are still written to the JSON.
     */
    override val kSerializer: KSerializer<WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo> =
        serializer<WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo>()
}
