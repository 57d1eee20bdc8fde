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
import com.dorritix.shared.domain.model.DeviceInfo
import com.dorritix.shared.domain.model.WifiProtectionType
import com.norlenex.kable.StandInAdvertisement
import com.norlenex.kable.StandInPeripheral

/** Sets what the glasses answer when [command] is read or observed. */
fun <T> StandInPeripheral.answer(command: Command<T>, value: T) {
    values[command.uuid] = commandJson.encodeToString(command.kSerializer, value).encodeToByteArray()
}

/**
 * Arc 3 glasses that advertise [name], agree to connect when [canConnect], are on the Wi-Fi
 * "office" and offer the commands that connecting uses, and [extra] ones.
 */
fun standInGlasses(name: String, canConnect: Boolean = true, vararg extra: Command<*>): StandInAdvertisement {
    val type = DeviceType.Arc3
    val commands = listOf(CanConnect(), ListenWifi(), ReadCurrentWiFiProtection(), GetDeviceInfo(), SendLocalizedDateTime(), ScanBluetooth(), ListWifi()) + extra
    val peripheral = StandInPeripheral(type.SERVICE_UUID, commands.map { it.uuid }.toSet())
    peripheral.answer(CanConnect(), canConnect)
    peripheral.answer(ListenWifi(), "office")
    peripheral.answer(ReadCurrentWiFiProtection(), WifiProtectionType.WPA_PSK)
    peripheral.answer(GetDeviceInfo(), DeviceInfo(osVersion = "14", serialNumber = "SN-1"))
    return StandInAdvertisement("AA:BB:CC:DD:EE:0${name.length}", name, mapOf(type.SERVICE_UUID to name.encodeToByteArray()), peripheral)
}

/** The companion's repository (startCompanion), connected to the one pair of glasses in range, as the connect screen leaves it. */
fun connectedToGlassesInRange() = GlobalContext.get().get<LinkRepositoryImpl>().also { repository ->
    runBlocking {
        val found = withTimeout(10_000) { repository.search().filterIsInstance<Resource.Loading<Set<DorriTixAdvertisement>>>().first { it.partialData.isNotEmpty() } }
        assertEquals(Resource.Success(found.partialData.single().name), withTimeout(20_000) { repository.connect(found.partialData.single()).last() })
    }
}
