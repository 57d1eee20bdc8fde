/*
 * Checks that ConnectivityStateHolder reads Bluetooth and location state when it is built, then
 * follows the system's broadcasts for Bluetooth, location mode and Wi-Fi. The test sets the system
 * state through Robolectric's default adapter and location shadow before building the holder. It
 * then changes that state and sends the matching broadcasts, so the holder must pick up the new
 * values instead of keeping the ones it read at start. Wi-Fi begins Unknown and takes its value
 * only from the state extra in its broadcast.
 */
package com.dorritix.shared

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.location.LocationManager
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.idleMain

/** C16: the phone's Bluetooth, location and Wi-Fi states, read at start and followed through broadcasts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RadioStatesTest {
    @Test fun radioStatesFollowTheSystem() {
        val app = RuntimeEnvironment.getApplication()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        adapter.enable()
        val location = app.getSystemService(LocationManager::class.java)!!
        shadowOf(location).setLocationEnabled(false)
        val radios = ConnectivityStateHolder(app)
        assertEquals(ConnectivityState.On, radios.bluetoothState.value)
        assertEquals(ConnectivityState.Off, radios.locationState.value)
        // Wi-Fi is only known once the system says
        assertEquals(ConnectivityState.Unknown, radios.wifiState.value)

        adapter.disable()
        // This broadcast carries no state extra, so the Off value must come from the adapter,
        // which was disabled just before.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        shadowOf(location).setLocationEnabled(true)
        app.sendBroadcast(Intent(LocationManager.MODE_CHANGED_ACTION))
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED))
        // Broadcast receivers run on the main looper, so idling it delivers all three broadcasts
        // before the checks.
        idleMain()
        assertEquals(ConnectivityState.Off, radios.bluetoothState.value)
        assertEquals(ConnectivityState.On, radios.locationState.value)
        assertEquals(ConnectivityState.Off, radios.wifiState.value)
    }
}
