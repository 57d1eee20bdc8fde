package com.dorritix.devicecontrol.monitors

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.diamondedge.logging.logging
import com.dorritix.common.CloseableResource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Live battery state for the device: level, charging status, charge-time-remaining and whether
 * the device is plugged in.
 *
 * [start] reads the system's [android.os.BatteryManager] for initial values, then
 * registers a [android.content.BroadcastReceiver] for `ACTION_POWER_*` and `BATTERY_CHANGED`
 * broadcasts. Call [close] to unregister.
 */
class BatteryMonitor(private val context: Context) : CloseableResource {

    companion object {
        private val log = logging()
    }

    private val batteryManager =
        context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

    /**
     * Starts at 100, not a real reading, until start takes the first snapshot.
     */
    private val _batteryLevel = MutableStateFlow(100)
    val batteryLevel: StateFlow<Int> = _batteryLevel.asStateFlow()

    private val _isBatteryCharging = MutableStateFlow(false)
    val isBatteryCharging: StateFlow<Boolean> = _isBatteryCharging.asStateFlow()

    private val _timeUntilCharged = MutableStateFlow(0L)
    val timeUntilCharged: StateFlow<Long> = _timeUntilCharged.asStateFlow()

    private val _isDevicePluggedIn = MutableStateFlow(false)
    val isDevicePluggedIn: StateFlow<Boolean> = _isDevicePluggedIn.asStateFlow()

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_POWER_DISCONNECTED -> {
                    _isBatteryCharging.value = false
                    log.debug { "Device is not charging anymore" }
                }

                Intent.ACTION_BATTERY_CHANGED -> {
                    updateBatteryLevel(intent)

                    // EXTRA_PLUGGED is 0 on battery and any positive value for a power source, so
                    // a missing extra (-1) counts as unplugged.
                    _isDevicePluggedIn.value = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) > 0

                    _timeUntilCharged.value = batteryManager.computeChargeTimeRemaining()

                    val chargeStatus = intent.getIntExtra(
                        BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN
                    )
                    // A full battery counts as charging only while plugged in, so STATUS_FULL on
                    // battery reads as not charging.
                    _isBatteryCharging.value =
                        chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING
                                || (chargeStatus == BatteryManager.BATTERY_STATUS_FULL && _isDevicePluggedIn.value)
                }

                Intent.ACTION_POWER_CONNECTED -> {
                    // Set straight from the broadcast without reading status; a later
                    // BATTERY_CHANGED may override it.
                    _isBatteryCharging.value = true
                    log.debug { "Device is charging" }
                }
            }
        }
    }

    /**
     * Whether the device is currently connected to any power source (charger, USB, wireless).
     * Reads the sticky [Intent.ACTION_BATTERY_CHANGED] broadcast; safe to call before [start].
     */
    fun isCurrentlyConnectedToPower(): Boolean {
        // A null receiver registers nothing and returns the sticky intent, or null if none exists,
        // which reads as not plugged.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        return plugged > 0
    }

    /**
     * Snapshot the current battery state and register the broadcast receiver.
     */
    fun start() {
        // Snapshot first so the flows hold real values before any broadcast arrives; the sticky
        // BATTERY_CHANGED then replays right after registration.
        setBatteryInitialStates()

        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_POWER_CONNECTED)
        }
        context.registerReceiver(batteryReceiver, intentFilter)
    }

    /**
     * Unregister the broadcast receiver.
     * Safe to call even if [start] was never called.
     */
    override fun close() {
        try {
            context.unregisterReceiver(batteryReceiver)
        } catch (e: IllegalArgumentException) {
            log.warn(e) { "Battery receiver not registered" }
        }
    }

    private fun setBatteryInitialStates() {
        _batteryLevel.value = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        _isBatteryCharging.value = batteryManager.isCharging
        _timeUntilCharged.value = batteryManager.computeChargeTimeRemaining()

        log.debug { "Initial battery values: ${_batteryLevel.value} ${_isBatteryCharging.value} ${_timeUntilCharged.value}" }
    }

    private fun updateBatteryLevel(intent: Intent) {
        val rawlevel  = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale     = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // A missing extra makes both values -1, reading as 100. For example, level 45 on scale 50
        // gives 90, and 57 on 100 gives 57 (whole numbers throughout, so no rounding down).
        _batteryLevel.value = 100 * rawlevel / scale
    }
}
