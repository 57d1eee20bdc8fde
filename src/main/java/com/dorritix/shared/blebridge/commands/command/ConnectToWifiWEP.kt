/*
 * Declares the write command for joining a WEP network, with failures typed as
 * GattWriteError.Wifi. Unlike the open-network command, it requests EncryptionMode.IF_SUPPORTED,
 * which Command.encode and decode hand to SharedEncryption on every call.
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
 * Connects to a WiFi network using WEP encryption.
 */
class ConnectToWifiWEP : WriteCommandWithError<
        WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWEPConnectionInfo,
        GattWriteError.Wifi,
        >(
    name = "ConnectToWifiWEP",
    encryptionMode = EncryptionMode.IF_SUPPORTED,
) {
    override val uuid: UUID = uuidFrom("47bcf4a4-6704-4ae2-83c2-04bf341118a6")
    /**
     * The payload type sits under WifiSimpleConnectionInfo, like the open and WPA/PSK payloads.
     */
    override val kSerializer: KSerializer<WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWEPConnectionInfo> =
        serializer<WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWEPConnectionInfo>()
}
