/*
 * Binds four view models' state flows to the views of an XML status bar. setIcons stores the
 * views, startCollecting starts each view model and launches one main-thread job whose collectors
 * write every new state into its view, and refresh pushes the current snapshots at once. The view
 * fields are read at each emission, so they must be set before anything is collected or refreshed.
 * close cancels the shared scope and with it every collector.
 */
package com.dorritix.statusbar

import android.widget.ImageView
import android.widget.TextView
import com.dorritix.common.CloseableResource
import com.dorritix.statusbar.battery.BatteryState
import com.dorritix.statusbar.battery.BatteryViewModel
import com.dorritix.statusbar.bluetooth.BluetoothViewModel
import com.dorritix.statusbar.network.NetworkViewModel
import com.dorritix.statusbar.time.TimeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Simple controller that connects view models to icons in xml based status bar.
 * It provides a simple api to interact with view models.
 */
@Deprecated(message = "Used to provide an easy API for XML based status bar, but ideally everything is in compose")
class IconController(
    private val networkViewModel: NetworkViewModel,
    private val bluetoothViewModel: BluetoothViewModel,
    private val batteryViewModel: BatteryViewModel,
    private val timeViewModel: TimeViewModel,
) : CloseableResource {

    /**
     * Main dispatcher, so every collector touches views on the UI thread; cancelled only by close.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main)

    /**
     * Parent of the four collectors; checked so that startCollecting does not run twice.
     */
    private var collectingJob: Job? = null

    fun setIcons(
        batteryIcon: ImageView,
        wifiIcon: ImageView,
        timeText: TextView,
        batteryPercentageText: TextView,
        bluetoothIcon: ImageView
    ) {
        this.batteryIcon = batteryIcon
        this.wifiIcon = wifiIcon
        this.timeText = timeText
        this.batteryPercentageText = batteryPercentageText
        this.bluetoothIcon = bluetoothIcon

        // Collecting starts first, then refresh shows the latest snapshot at once rather than
        // waiting for the next emission.
        startCollecting()
        refresh()
    }

    fun startCollecting() {
        // While collectors run, a second setIcons only swaps the views, which the running
        // collectors pick up at their next emission.
        if (collectingJob?.isActive == true) return

        networkViewModel.start()
        bluetoothViewModel.start()
        batteryViewModel.start()
        timeViewModel.start()
        // launchIn(this) makes each collector a child of this job, so cancelling the scope stops
        // all four.
        collectingJob = mainScope.launch {
            networkViewModel.state
                .onEach { networkState ->
                    wifiIcon.setImageResource(networkState.getIconRes())
                }.launchIn(this)

            bluetoothViewModel.state
                .onEach { bluetoothState ->
                    bluetoothIcon.setImageResource(bluetoothState.getIconRes())
                }.launchIn(this)

            batteryViewModel.state.onEach { batteryState ->
                updateBatteryIndicator(batteryState)
            }.launchIn(this)

            timeViewModel.state.onEach { timeState ->
                timeText.text = timeState.formattedTimeString
            }.launchIn(this)
        }
    }

    fun refresh() {
        timeText.text = timeViewModel.currentState.formattedTimeString
        bluetoothIcon.setImageResource(bluetoothViewModel.currentState.getIconRes())
        updateBatteryIndicator(batteryViewModel.currentState)
        wifiIcon.setImageResource(networkViewModel.currentState.getIconRes())
    }

    /**
     * Set only by setIcons; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var batteryIcon: ImageView
    private lateinit var batteryPercentageText: TextView
    internal lateinit var bluetoothIcon: ImageView
    internal lateinit var timeText: TextView
    internal lateinit var wifiIcon: ImageView

    internal fun updateBatteryIndicator(batteryState: BatteryState) {
        // A percentage of 42 is shown as "42 %".
        batteryPercentageText.text = "${batteryState.percentage} %"
        batteryIcon.setImageResource(batteryState.getIconRes())
    }

    override fun close() {
        mainScope.cancel()
    }
}
