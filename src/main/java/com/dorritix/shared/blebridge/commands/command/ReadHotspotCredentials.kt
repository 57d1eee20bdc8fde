/*
 * Declares a read command, identified by a fixed UUID and using the IF_SUPPORTED encryption mode,
 * whose reply is decoded as WPA-PSK Wi-Fi connection info.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.data.encryption.EncryptionMode
import com.dorritix.shared.domain.model.WifiConnectionInfo
import java.util.UUID
import kotlinx.serialization.KSerializer

class ReadHotspotCredentials : ReadCommand<WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo>("ReadHotspotCredentials", EncryptionMode.IF_SUPPORTED) {
    override val uuid: UUID = uuidFrom("8baef782-32e2-4f6a-a24d-28a1e3c77316")
    /**
     * This serializer must describe the same class as the base class's type argument, or the reply
     * would not decode into the declared type.
     */
    override val kSerializer: KSerializer<WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo> = WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo.serializer()
}
