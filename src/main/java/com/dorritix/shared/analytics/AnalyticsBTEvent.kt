/*
 * Names timed Bluetooth steps and writes their durations to the log.
 */
package com.dorritix.shared.analytics

import com.diamondedge.logging.logging
import dev.gitlive.firebase.Firebase
import kotlin.time.Duration

/**
 * Timed steps of the Bluetooth link: connecting, waiting for Wi-Fi, and each command.
 */
sealed class AnalyticsBTEvent(val name: String) {
    data object WifiWaiting : AnalyticsBTEvent("wifi_waiting")
    data object OverallConnection : AnalyticsBTEvent("overall_connection")
    data object PeripheralConnectAttempt : AnalyticsBTEvent("peripheral_connect_attempt")
    data object PeripheralConnectOverall : AnalyticsBTEvent("peripheral_connect_overall")
    /**
     * Each command gets its own name: Command("ListWifi") gives command_ListWifi.
     */
    data class Command(val command: String) : AnalyticsBTEvent("command_$command")
}

private val log = logging("AnalyticsBTEvent")

/**
 * Records how long a Bluetooth step took, as a breadcrumb for crash reports.
 */
fun logBTEvent(crashlytics: Firebase, event: AnalyticsBTEvent, time: Duration) {
    // inWholeMilliseconds drops any fraction, so 1.9 ms is logged as 1 ms.
    log.i { "BT event ${event.name} took ${time.inWholeMilliseconds} ms" }
}

/**
 * Needed because, with the receiver compiled as the first parameter, this extension would have the
 * same JVM signature as the function above.
 */
@JvmName("logBTEventOf")
fun Firebase.logBTEvent(event: AnalyticsBTEvent, time: Duration) = logBTEvent(this, event, time)
