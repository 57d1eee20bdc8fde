// The Android host as Robolectric runs it here. On a device each process starts afresh and
// installs the manifest's content providers (androidx.startup's, which starts WorkManager) before
// Application.onCreate; Robolectric keeps static state between tests and creates providers after
// onCreate. This Application does those two host steps first, grants the runtime permissions that
// the glasses grant this system app at install, registers the account types that the manifest's
// authenticator services declare (Robolectric reads no authenticator meta-data), sends the
// sticky battery broadcast that a device's battery service sends from boot (57 of 100, on
// battery), then starts AccountServiceApp as is.
package android.host

import android.Manifest
import android.accounts.AccountManager
import android.content.Intent
import android.os.BatteryManager
import androidx.work.Configuration
import com.diamondedge.logging.FixedLogLevel
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.PrintLogger
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sylera.account.service.AccountServiceApp
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

class HostApp : AccountServiceApp() {
    override fun onCreate() {
        // Clears the global Koin context that an earlier test's app may have left, since
        // Robolectric keeps static state between tests.
        stopKoin()
        // -Dari.log prints the apps' logs
        if (System.getProperty("ari.log") != null) KmLogging.setLoggers(PrintLogger(FixedLogLevel(true)))
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(this).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(AccountManager.get(this)).apply {
            addAuthenticator("com.sylera.account.device")
            addAuthenticator("com.sylera.account.user")
        }
        sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, 0))
        super.onCreate()
    }
}
