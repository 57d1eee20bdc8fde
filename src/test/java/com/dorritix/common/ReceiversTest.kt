/*
 * Checks the two broadcast receivers that controller callers rely on: one tracks the foreground
 * app and one waits for a single reply. Each test delivers a broadcast through the Robolectric
 * application and then idles the main looper, because that is when registered receivers run. After
 * `close`, after a reply, or after a timeout, each test looks at the shadow's registered receivers
 * to show that nothing is left registered.
 */
package com.dorritix.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.idleMain
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/** The receivers that the controllers' callers listen with: the foreground app, and single replies. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lists the registered receivers whose filter has the action; an empty list means the receiver
     * was unregistered.
     */
    private fun registered(action: String) = shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(action) }

    @Test fun theForegroundAppIsHeardUntilClosed() {
        val foreground = ForegroundAppBroadcastReceiver(app)
        // The package extra becomes the reported foreground app once the broadcast is delivered.
        app.sendBroadcast(Intent(ForegroundAppBroadcastReceiver.INTENT_ACTION_FOREGROUND_APP_CHANGED)
            .putExtra(ForegroundAppBroadcastReceiver.FOREGROUND_APP_EXTRA, "com.sylera.ari"))
        // Robolectric delivers broadcasts only when the main looper runs, so the value is stale
        // until this call.
        idleMain()
        assertEquals("com.sylera.ari", foreground.foregroundApp.value)
        foreground.close()
        // `close` must unregister the receiver itself, not just stop updating the value.
        assertTrue(registered(ForegroundAppBroadcastReceiver.INTENT_ACTION_FOREGROUND_APP_CHANGED).isEmpty())
    }

    /**
     * Both outcomes come back as a `Result`: success holds the first emitted value, and a timeout
     * gives a failure instead of an exception.
     */
    @Test fun aSingleUseReceiverGivesTheFirstReplyOrTimesOutAndIsUnregisteredEitherWay() = runBlocking {
        // Builds a provider that takes the emit callback and returns a receiver forwarding each
        // intent's action; the test intents always carry an action, so `!!` holds.
        val receiver = { emit: (String) -> Unit ->
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) = emit(intent.action!!)
            }
        }
        // The reply is sent from `onReceiverRegistered`, so it cannot go out before the receiver
        // is listening; the 5-second limit is only a ceiling.
        val reply = app.singleUseBroadcastReceiver(IntentFilter("reply"), 5.seconds, exported = true,
            onReceiverRegistered = { app.sendBroadcast(Intent("reply")); idleMain() }, broadcastReceiverProvider = receiver)
        assertEquals("reply", reply.getOrThrow())
        assertTrue(registered("reply").isEmpty())
        // Nothing is sent here, so the 50 ms timeout ends the wait.
        val none = app.singleUseBroadcastReceiver(IntentFilter("reply"), 50.milliseconds, exported = true, broadcastReceiverProvider = receiver)
        assertTrue(none.isFailure)
        // The receiver is removed on timeout as well as on success.
        assertTrue(registered("reply").isEmpty())
    }
}
