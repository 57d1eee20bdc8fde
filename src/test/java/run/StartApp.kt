package run

import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import com.sylera.account.service.AccountServiceApp
import com.sylera.account.service.debug.DebugAccountsActivity
import com.sylera.account.service.login.LoginActivity
import com.sylera.account.service.login.companion.ui.LoginConfirmActivity
import com.sylera.account.service.logout.LogoutActivity
import com.sylera.account.service.provisioning.ProvisioningActivity
import com.dorritix.deviceagent.IoTModule
import com.sylera.account.service.account.DeviceAccountProvisioner
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import servers.AccountServers
import testing.drawn
import testing.idleMain
import testing.networkValidated
import testing.pumping
import testing.texts
import java.io.File

/**
 * Starts the app as Android would, under Robolectric: AccountServiceApp from the manifest, with the
 * stand-ins of the device agent and the servers (stubs/hosts) on this machine, a provisioned device
 * (but for ProvisioningActivity), then the activity that -Dactivity names (LoginActivity by default).
 * Prints the texts on the screen and writes target/<activity>.png.
 * Run: mvn -B test -Dtest=StartApp [-Dactivity=LogoutActivity]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val servers = AccountServers.start()

    @After fun tearDown() {
        servers.close()
        stopKoin()
    }

    @Test fun start() {
        // Fails unless Robolectric created the application class named in the manifest.
        assertTrue(RuntimeEnvironment.getApplication() is AccountServiceApp)
        // A missing or blank property falls back to LoginActivity.
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: "LoginActivity"
        // first throws if the name matches none of the five simple class names.
        val type: Class<out ComponentActivity> = listOf(
            LoginActivity::class.java, LogoutActivity::class.java, ProvisioningActivity::class.java,
            LoginConfirmActivity::class.java, DebugAccountsActivity::class.java,
        ).first { it.simpleName == name }
        IoTModule.install(RuntimeEnvironment.getApplication())
        // The provisioning activity is left to provision the device itself, so the account is
        // created beforehand only for the other activities.
        if (type != ProvisioningActivity::class.java) pumping { GlobalContext.get().get<DeviceAccountProvisioner>().ensureDeviceAccount() }
        // The explicit intent names the activity class, as a launch from outside would.
        val activity = Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type)).setup().get()
        repeat(5) { idleMain(); Thread.sleep(20) }
        networkValidated()
        // 30 turns of 100 ms give the screen about three seconds to load once the network is
        // validated.
        repeat(30) { idleMain(); Thread.sleep(100) }
        val view = activity.window.decorView
        val shown = view.texts()
        println("$name shows: $shown")
        // PNG is lossless, so the quality argument of 100 has no effect; the file is named after
        // the requested activity.
        File("target/$name.png").outputStream().use { view.drawn().compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue("$name shows nothing", shown.isNotEmpty())
    }
}
