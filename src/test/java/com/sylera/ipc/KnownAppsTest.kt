package com.sylera.ipc

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import com.dorritix.common.KnownApplication
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.deviceagent.IoTModule
import com.sylera.iothub.IoTHub
import com.sylera.ipc.app.LaunchAppCommandFactory
import com.sylera.ipc.app.launchGetConnected
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.pumping

/** L4: launching known apps and Get Connected, and the device agent's token. */
@RunWith(RobolectricTestRunner::class)
class KnownAppsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val app = shadowOf(context)

    /**
     * Registers an activity with a launcher filter under the app's package, as an installed app
     * exposes it; the default activity name is the application's string form followed by ".Main".
     */
    private fun install(application: KnownApplication, activity: String = "$application.Main") {
        val component = ComponentName(application.packageName, activity)
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Test fun knownAppsLaunchWhenInstalled() {
        val command = LaunchAppCommandFactory(context).create(KnownApplication.MyTraining)
        // Before installation, execute reports failure in its Result instead of throwing.
        assertTrue(command.execute(Intent.FLAG_ACTIVITY_NEW_TASK, null).isFailure)
        install(KnownApplication.MyTraining)
        assertTrue(command.execute(Intent.FLAG_ACTIVITY_NEW_TASK, null).isSuccess)
        // Reading nextStartedActivity removes it from the queue, so each later read sees the next
        // launch.
        val started = app.nextStartedActivity
        assertEquals(KnownApplication.MyTraining.packageName, started.component?.packageName)
        // The flags given to execute are carried on the started intent.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test fun getConnectedFallsBackFromConfigurationToMyTrainingToWifiSettings() {
        // With neither app installed, the fallback is the Wi-Fi settings screen.
        context.launchGetConnected(Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, app.nextStartedActivity.action)

        // MyTraining is registered with its tutorial activity, and the launch asks it for Wi-Fi
        // setup through the training_action extra.
        install(KnownApplication.MyTraining, "com.dorritix.training.ui.tutorials.TutorialActivity")
        context.launchGetConnected(Intent.FLAG_ACTIVITY_NEW_TASK)
        val training = app.nextStartedActivity
        assertEquals(KnownApplication.MyTraining.packageName, training.component?.packageName)
        assertEquals("wifi_setup", training.getStringExtra("training_action"))

        // With Configuration installed as well, Configuration wins over MyTraining.
        install(KnownApplication.Configuration)
        context.launchGetConnected(Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals(KnownApplication.Configuration.packageName, app.nextStartedActivity.component?.packageName)
    }

    @Test fun ioTHubAsksTheBoundDeviceAgent() = pumping {
        val agent = IoTModule.install(context)
        val hub = IoTHub(context, AppDispatchers())
        // the token is the one the bound agent issued, and the module is named for this app
        assertTrue(hub.getJWT().accessToken.isNotEmpty())
        assertEquals(1, agent.issued)
        // The connection string ends with a module id of the form "service:<package>:<name>".
        assertTrue(hub.getDeviceProfileConnectionString("SyncService").endsWith("ModuleId=service:${context.packageName}:SyncService"))
    }
}
