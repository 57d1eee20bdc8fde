/*
 * Checks that the application class Robolectric creates from the manifest, AccountServiceApp,
 * starts Koin and enqueues token refresh work for both account types. It also checks that the
 * status bar shown in LogoutActivity reflects the battery, clock, network and Bluetooth state of
 * Robolectric's shadow system services. The activity's status bar is read only after the main
 * looper has been idled several times.
 */
package com.sylera.account.service

import android.bluetooth.BluetoothManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.ImageView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dorritix.statusbar.R as StatusBarR
import com.sylera.account.AriOSAccountManager
import com.sylera.account.service.login.LoginViewModel
import com.sylera.account.service.logout.LogoutActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import testing.idleMain
import testing.pumping

/** A1 (start) and A12 (the status bar in the app's screens). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun startingTheAppWiresKoinAndEnqueuesTokenRefresh() {
        assertTrue(app is AccountServiceApp)
        val koin = GlobalContext.get()
        // a fresh device has no device account yet
        assertNull(pumping { koin.get<AriOSAccountManager>().getDeviceToken() })
        assertNotNull(koin.getOrNull<LoginViewModel>())
        // There is one unique work per account type, named by appending the type to the
        // token_refresh prefix.
        for (type in listOf("com.sylera.account.device", "com.sylera.account.user")) {
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("com.sylera.account.token_refresh.$type").get()
            // waiting for a network, as its constraint says
            assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        }
    }

    @Test fun theStatusBarShowsBatteryTimeNetworkAndBluetooth() {
        // The adapter is disabled so the status bar should show the Bluetooth-off icon.
        app.getSystemService(BluetoothManager::class.java)!!.adapter.disable()
        // on Wi-Fi with a validated internet (the host's signal is full)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The capabilities are set on the active network, which is the one the status bar is
        // expected to report.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val activity = Robolectric.buildActivity(LogoutActivity::class.java).setup().get()
        // Ten rounds of idling the main looper with 50 ms sleeps give background collectors time
        // to post their updates before the views are read.
        repeat(10) { idleMain(); Thread.sleep(50) }

        // the host's battery: 57 of 100, discharging
        assertEquals("57 %", activity.requireViewById<TextView>(StatusBarR.id.batteryPercentage).text)
        val battery = activity.requireViewById<ImageView>(StatusBarR.id.batteryIcon)
        // The discharging level of 57 is expected to produce this battery drawable, and the icon
        // is expected to carry a color filter.
        assertEquals(StatusBarR.drawable.libs_status_bar_ic_battery_35, shadowOf(battery.drawable).createdFromResId)
        assertNotNull(battery.colorFilter)
        // The time must start with hours and minutes; anything after them, such as an AM/PM
        // marker, is allowed.
        assertTrue(activity.requireViewById<TextView>(StatusBarR.id.time).text.matches(Regex("\\d{1,2}:\\d{2}.*")))
        val bluetooth = activity.requireViewById<ImageView>(StatusBarR.id.bluetoothIcon)
        assertEquals(StatusBarR.drawable.libs_status_bar_ic_bluetooth_off, shadowOf(bluetooth.drawable).createdFromResId)
        val wifiIcon = activity.requireViewById<ImageView>(StatusBarR.id.wifiIcon)
        assertEquals(StatusBarR.drawable.libs_status_bar_ic_wifi_3, shadowOf(wifiIcon.drawable).createdFromResId)
    }
}
