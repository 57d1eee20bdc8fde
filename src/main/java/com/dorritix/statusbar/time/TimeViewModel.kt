/*
 * Keeps a TimeState current for a status bar clock. start resets state, then launches a coroutine
 * that stamps the current instant and sleeps until the next whole minute. It also registers a
 * settings observer for the 12/24-hour setting and a receiver for clock, date, timezone and locale
 * broadcasts. Both listeners update the same state through updateState. close cancels the loop and
 * unregisters both listeners, so it belongs after a matching start.
 */
package com.dorritix.statusbar.time

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.viewModelScope
import com.diamondedge.logging.logging
import com.dorritix.common.CloseableResource
import com.dorritix.common.extensions.is24HourFormat
import com.dorritix.realcompose.BaseViewModel
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TimeViewModel(
    private val appContext: Context,
) : BaseViewModel<TimeState>(TimeState(is24HourFormatEnabled = appContext.is24HourFormat())), CloseableResource {

    private var timeTrackingJob: Job? = null

    private val timeUri = Settings.System.getUriFor("time_12_24")

    companion object {
        private val log = logging()
    }

    fun start() {
        log.d { "Starting time tracking" }

        // A second start while the loop runs returns here, before any listener is registered a
        // second time.
        if (timeTrackingJob?.isActive == true) {
            log.d { "Time tracking already active, ignoring..." }
            return
        }

        // Reset the state with the current 12/24 hr setting
        updateState {
            TimeState(is24HourFormatEnabled = appContext.is24HourFormat())
        }

        timeTrackingJob = viewModelScope.launch {
            while (isActive) {
                val now = Clock.System.now()
                updateState { copy(time = now) }

                // Align to next minute
                val nextMinute = (now.epochSeconds / 60 + 1) * 60
                // Only whole seconds count: at epochSeconds 125, nextMinute is 180 and the delay
                // is 55 seconds; at exactly 180 it waits a full 60.
                val delaySeconds = nextMinute - now.epochSeconds
                delay(delaySeconds.seconds)
            }
        }

        // Observe 12/24 hr time changes
        appContext.contentResolver.registerContentObserver(timeUri, false, observer)

        // Observe time, date, timezone and locale changes
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_DATE_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_LOCALE_CHANGED)
        }
        appContext.registerReceiver(receiver, filter)
    }

    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            // The setting is reread rather than taken from uri, and only the format flag changes,
            // keeping time and locale.
            val is24HourFormatEnabled = appContext.is24HourFormat()
            updateState {
                copy(is24HourFormatEnabled = is24HourFormatEnabled)
            }
        }
    }

    // This will recreate the whole state when the time/date/timezone or locale changes
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Fresh defaults take the new time and Locale.getDefault() at once; the loop's pending
            // delay is not reset.
            updateState {
                TimeState(is24HourFormatEnabled = appContext.is24HourFormat())
            }
        }
    }

    override fun close() {
        log.d { "Closing time tracking" }
        // Cancelling ends the while loop at its next suspension in delay.
        timeTrackingJob?.cancel()
        appContext.contentResolver.unregisterContentObserver(observer)
        appContext.unregisterReceiver(receiver)
    }
}
