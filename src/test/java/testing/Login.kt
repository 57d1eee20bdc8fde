/*
 * Brings up the account app's login screen in a test. It provisions the device account, waits
 * until the network manager reports the internet, launches LoginActivity and polls its Compose
 * texts until a pairing code appears. The pairing code requested of the account servers must name
 * the provisioned device. Activity.waitFor gives later steps the same polling on an open screen.
 */
package testing

import android.accounts.AccountManager
import android.app.Activity
import com.dorritix.deviceagent.IoTModule
import com.dorritix.networking.NetworkManager
import com.sylera.account.AriOSAccount
import com.sylera.account.service.account.DeviceAccountProvisioner
import com.sylera.account.service.account.ProvisioningResult
import com.sylera.account.service.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import servers.AccountServers

/** Opens LoginActivity on a provisioned device and returns it with the user code it shows. */
fun loginScreen(servers: AccountServers): Pair<Activity, String> {
    val app = RuntimeEnvironment.getApplication()
    val accounts = AccountManager.get(app)
    IoTModule.install(app)
    // Provisioning runs through pumping so that the main looper keeps serving Android callbacks
    // while it waits. Any result other than Success fails the test.
    assertEquals(ProvisioningResult.Success, pumping { GlobalContext.get().get<DeviceAccountProvisioner>().ensureDeviceAccount() })
    // the internet is up before the screen opens, so its internet guard never takes the login down
    val network = GlobalContext.get().get<NetworkManager>()
    waitFor("the internet") { networkValidated(); network.isConnectedToInternet.value }
    val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    val code = Regex("[A-Z]{4}-[A-Z]{4}")
    // Polls up to 300 frames of about 20 ms each until some text matches the code, four capital
    // letters, a hyphen and four more. It never fails by itself; the asserts below do.
    repeat(300) { if (activity.window.decorView.texts().none(code::matches)) { idleMain(); Thread.sleep(20) } }
    val shown = activity.window.decorView.texts()
    assertTrue("shown: $shown", shown.containsAll(listOf("On your phone or computer, go to", "and enter the code")))
    // the one pairing code that the login asked for names this device
    assertEquals(listOf(accounts.getUserData(accounts.getAccountsByType(AriOSAccount.DEVICE).single(), "device_id")), servers.pairingCodes.values.toList())
    return activity to shown.first(code::matches)
}

/** Waits until the activity shows [text], and returns what it shows. */
fun Activity.waitFor(text: String): List<String> {
    // Polls up to 400 times, about 20 ms apart. It returns the texts even when [text] never
    // showed, so the caller must check them.
    repeat(400) { if (text !in window.decorView.texts()) { idleMain(); Thread.sleep(20) } }
    return window.decorView.texts()
}

