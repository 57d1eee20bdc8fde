/*
 * Mirrors BatteryMonitor's level and charging flows into BatteryState while started. start()
 * launches one collecting job in viewModelScope and close() cancels it. Both start or close the
 * monitor itself only when manageMonitorLifecycle is true.
 */
package com.dorritix.statusbar.battery

import androidx.lifecycle.viewModelScope

import com.dorritix.common.CloseableResource
import com.dorritix.devicecontrol.monitors.BatteryMonitor
import com.dorritix.realcompose.BaseViewModel

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class BatteryViewModel(
    private val batteryMonitor: BatteryMonitor,
    private val manageMonitorLifecycle: Boolean = true
): BaseViewModel<BatteryState>(
    initialState = BatteryState(
        percentage = batteryMonitor.batteryLevel.value,
        isCharging = batteryMonitor.isBatteryCharging.value
    )
), CloseableResource {

    /**
     * Null before the first start(); close() cancels it, which lets a later start() launch a new
     * one.
     */
    private var job: Job? = null

    fun start() {
        when {
            // An active job means the view model is already started, so it returns before starting
            // the monitor twice or launching a duplicate collector.
            job?.isActive == true -> return
            manageMonitorLifecycle -> batteryMonitor.start()
        }
        job = combine(
            batteryMonitor.batteryLevel,
            batteryMonitor.isBatteryCharging
        ) { percentage, isCharging ->
            BatteryState(
                percentage = percentage,
                isCharging = isCharging
            )
        }.onEach { updatedState ->
            updateState {
                // Each combined emission replaces the whole state rather than merging into the
                // previous one.
                updatedState
            }
        }.launchIn(viewModelScope)
    }

    override fun close() {
        when {
            manageMonitorLifecycle -> batteryMonitor.close()
        }
        // Before any start(), job is null, so only the monitor is closed.
        job?.cancel()
    }
}
