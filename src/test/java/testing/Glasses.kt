package testing

import com.dorritix.common.DeviceType
import com.dorritix.shared.data.link.LinkRepositoryImpl
import com.dorritix.shared.domain.model.DorriTixAdvertisement
import com.dorritix.shared.utils.Resource
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.koin.core.context.GlobalContext
import com.dorritix.shared.blebridge.SERVICE_UUID
import com.dorritix.shared.blebridge.commands.command.CanConnect
import com.dorritix.shared.blebridge.commands.command.Command
import com.dorritix.shared.blebridge.commands.command.GetDeviceInfo
import com.dorritix.shared.blebridge.commands.command.ListWifi
import com.dorritix.shared.blebridge.commands.command.ListenWifi
import com.dorritix.shared.blebridge.commands.command.ReadCurrentWiFiProtection
import com.dorritix.shared.blebridge.commands.command.ScanBluetooth
import com.dorritix.shared.blebridge.commands.command.SendLocalizedDateTime
import com.dorritix.shared.blebridge.commands.command.commandJson
import com.dorritix.shared.blebridge.commands.command.ListenBluetoothName
import com.dorritix.shared.blebridge.commands.command.ListenForegroundApp
import com.dorritix.shared.blebridge.commands.command.ListenVolume
import com.dorritix.shared.blebridge.commands.command.ListenBrightnessMode
import com.dorritix.shared.blebridge.commands.command.ListenBrightness
import com.dorritix.shared.blebridge.commands.command.ListenARDeviceIP
import com.dorritix.shared.blebridge.commands.command.ListenWifiStrength
import com.dorritix.shared.blebridge.commands.command.ListenInternetConnection
import com.dorritix.shared.blebridge.commands.command.ListenBluetooth
import com.dorritix.shared.blebridge.commands.command.ListenCaptivePortalLogin
import com.dorritix.shared.blebridge.commands.command.ListenBatteryLevel
import com.dorritix.shared.blebridge.commands.command.ListenIsBatteryCharging
import com.dorritix.shared.blebridge.commands.command.ListenTimeUntilCharged
import com.dorritix.shared.blebridge.commands.command.ListenIsDevicePluggedIn
import com.dorritix.shared.blebridge.commands.command.ListenLoginState
import com.dorritix.shared.blebridge.commands.command.ListenAppSwitchAppsChecksum
import com.dorritix.shared.blebridge.commands.command.ListenWiFiDirectAddress
import com.dorritix.shared.blebridge.commands.command.ListenTorchState
import com.dorritix.shared.blebridge.commands.command.ListenArDeviceFeatureConfig
import com.dorritix.shared.domain.model.DeviceInfo
import com.dorritix.shared.domain.model.WifiProtectionType
import android.host.StandInAdvertisement
import android.host.StandInPeripheral

/** Sets what the glasses answer when [command] is read or observed. */
fun <T> StandInPeripheral.answer(command: Command<T>, value: T) {
    values[command.uuid] = commandJson.encodeToString(command.kSerializer, value).encodeToByteArray()
}

/** What the link listens to on any glasses, as real glasses all offer it (Kable fails an observation of what a device lacks). */
val listenedTo: List<Command<*>> = listOf(ListenBluetoothName(), ListenForegroundApp(), ListenVolume(), ListenBrightnessMode(), ListenBrightness(), ListenWifi(), ListenARDeviceIP(), ListenWifiStrength(), ListenInternetConnection(), ListenBluetooth(), ScanBluetooth(), ListenCaptivePortalLogin(), ListenBatteryLevel(), ListenIsBatteryCharging(), ListenTimeUntilCharged(), ListenIsDevicePluggedIn(), ListenLoginState(), ListenAppSwitchAppsChecksum(), ListenWiFiDirectAddress(), ListenTorchState(), ListenArDeviceFeatureConfig())

/**
 * Arc 3 glasses that advertise [name], agree to connect when [canConnect], are on the Wi-Fi
 * "office" and offer the commands that connecting uses, and [extra] ones.
 */
fun standInGlasses(name: String, canConnect: Boolean = true, vararg extra: Command<*>): StandInAdvertisement {
    val type = DeviceType.Arc3
    // A command left out of this list has no characteristic on the glasses. Duplicates, such as an
    // extra that is already listed, collapse in the set below.
    val commands = listOf(CanConnect(), ReadCurrentWiFiProtection(), GetDeviceInfo(), SendLocalizedDateTime(), ListWifi()) + listenedTo + extra
    val peripheral = StandInPeripheral(type.SERVICE_UUID, commands.map { it.uuid }.toSet())
    // Only these four commands get answers. Reading any other offered characteristic returns an
    // empty array, and observing it sends nothing until the peripheral notifies.
    peripheral.answer(CanConnect(), canConnect)
    peripheral.answer(ListenWifi(), "office")
    peripheral.answer(ReadCurrentWiFiProtection(), WifiProtectionType.WPA_PSK)
    peripheral.answer(GetDeviceInfo(), DeviceInfo(osVersion = "14", serialNumber = "SN-1"))
    // The MAC ends in the name's length as two hex digits, so "Arc" gives AA:BB:CC:DD:EE:03. Names
    // of equal length share a MAC, and a connection to it reaches whichever advertisement was
    // built last. The advertised service data is the name's UTF-8 bytes.
    return StandInAdvertisement("AA:BB:CC:DD:EE:%02X".format(name.length), name, mapOf(type.SERVICE_UUID to name.encodeToByteArray()), peripheral)
}

/** The companion's repository (startCompanion), connected to the one pair of glasses in range, as the connect screen leaves it. */
fun connectedToGlassesInRange() = GlobalContext.get().get<LinkRepositoryImpl>().also { repository ->
    runBlocking {
        // Search emits Loading values whose partial set grows as glasses are seen. The first
        // non-empty one is taken within ten seconds, and single() below fails if that set holds
        // more than one.
        val found = withTimeout(10_000) { repository.search().filterIsInstance<Resource.Loading<Set<DorriTixAdvertisement>>>().first { it.partialData.isNotEmpty() } }
        // The last emission of connect must be Success carrying the glasses' name. The whole
        // connection gets twenty seconds.
        assertEquals(Resource.Success(found.partialData.single().name), withTimeout(20_000) { repository.connect(found.partialData.single()).last() })
    }
}
