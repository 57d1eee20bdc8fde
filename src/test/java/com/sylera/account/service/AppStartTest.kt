package com.sylera.account.service

import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.BatteryManager
import android.widget.ImageView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dorritix.statusbar.R as StatusBarR
import com.sylera.account.AriOSAccountManager
import com.sylera.account.service.login.LoginViewModel
import com.sylera.account.service.logout.LogoutActivity
import com.sylera.account.service.token.TokenRefreshScheduler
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
import testing.idleMain

/** A1 (start) and A12 (the status bar in the app's screens). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun startingTheAppWiresKoinAndEnqueuesTokenRefresh() {
        assertTrue(app is AccountServiceApp)
        val koin = GlobalContext.get()
        assertNotNull(koin.get<AriOSAccountManager>())
        assertNotNull(koin.get<TokenRefreshScheduler>())
        assertNotNull(koin.getOrNull<LoginViewModel>())
        for (type in listOf("com.sylera.account.device", "com.sylera.account.user")) {
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("com.sylera.account.token_refresh.$type").get()
            // waiting for a network, as its constraint says
            assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        }
    }

    @Test fun theStatusBarShowsBatteryTimeNetworkAndBluetooth() {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 8).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        app.getSystemService(BluetoothManager::class.java)!!.adapter.disable()
        val activity = Robolectric.buildActivity(LogoutActivity::class.java).setup().get()
        repeat(10) { idleMain(); Thread.sleep(50) }

        assertEquals("8 %", activity.requireViewById<TextView>(StatusBarR.id.batteryPercentage).text)
        val battery = activity.requireViewById<ImageView>(StatusBarR.id.batteryIcon)
        assertEquals(StatusBarR.drawable.libs_status_bar_ic_battery_0, shadowOf(battery.drawable).createdFromResId)
        // a nearly empty battery keeps its own colours
        assertNull(battery.colorFilter)
        assertTrue(activity.requireViewById<TextView>(StatusBarR.id.time).text.matches(Regex("\\d{1,2}:\\d{2}.*")))
        val bluetooth = activity.requireViewById<ImageView>(StatusBarR.id.bluetoothIcon)
        assertEquals(StatusBarR.drawable.libs_status_bar_ic_bluetooth_off, shadowOf(bluetooth.drawable).createdFromResId)
        val wifi = shadowOf(activity.requireViewById<ImageView>(StatusBarR.id.wifiIcon).drawable).createdFromResId
        assertTrue(wifi in listOf(StatusBarR.drawable.libs_status_bar_ic_wifi_off, StatusBarR.drawable.libs_status_bar_ic_wifi_connected_no_internet,
            StatusBarR.drawable.libs_status_bar_ic_wifi_1, StatusBarR.drawable.libs_status_bar_ic_4g_connected))
    }
}
