/*
 * Declares the write command for joining a WPA/EAP network, requesting EncryptionMode.IF_SUPPORTED
 * and typing failures as GattWriteError.Wifi.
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
 * Connects to a WiFi network using WPA/EAP encryption.
 */
class ConnectToWifiWpaEap : WriteCommandWithError<
        WifiConnectionInfo.WifiEAPConnectionInfo,
        GattWriteError.Wifi,
        >(
    name = "ConnectToWifiWPA_EAP",
    encryptionMode = EncryptionMode.IF_SUPPORTED,
) {
    override val uuid: UUID = uuidFrom("9976418d-af0c-4629-ac8b-11f599dbac6e")
    /**
     * Unlike the other WiFi payloads, WifiEAPConnectionInfo is not nested under
     * WifiSimpleConnectionInfo. The command name string also uses the WPA_EAP spelling rather than
     * the class name.
     */
    override val kSerializer: KSerializer<WifiConnectionInfo.WifiEAPConnectionInfo> =
            serializer<WifiConnectionInfo.WifiEAPConnectionInfo>()
}
