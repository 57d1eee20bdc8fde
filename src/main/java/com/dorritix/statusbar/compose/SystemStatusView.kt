/*
 * Shows a status bar inside Compose by inflating an Android layout and filling its views with the
 * battery percentage and icon, the time, and the Wi-Fi and Bluetooth icons. SystemStatusProvider
 * collects the view model's state flow and places each new value in a composition local. The
 * public BoxScope extension reads that local, pins the bar to the top centre of its Box and passes
 * the separate fields to a private overload. That overload inflates the layout once and rewrites
 * every child on each update. The public view must sit inside SystemStatusProvider, or reading the
 * local throws.
 */
package com.dorritix.statusbar.compose

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorritix.realcompose.theme.AppTheme
import com.dorritix.statusbar.R
import com.dorritix.statusbar.SystemStatusUiState
import com.dorritix.statusbar.SystemStatusViewModel
import com.dorritix.statusbar.battery.BatteryLevel
import com.dorritix.statusbar.battery.BatteryState
import com.dorritix.statusbar.bluetooth.BluetoothState
import com.dorritix.statusbar.getIconRes
import com.dorritix.statusbar.network.NetworkState
import com.dorritix.statusbar.time.TimeState
import org.koin.compose.viewmodel.koinViewModel

/**
 * Re-usable status bar view
 */
@Composable
fun BoxScope.SystemStatusView(
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.onSurface,
) {
    // Throws through the local's default factory if no SystemStatusProvider is above this call.
    val systemStatusUiState = LocalSystemStatusUiState.current
    // The alignment and top margin come first and the caller's modifier is chained after them with
    // then, so caller padding adds to the margin rather than replacing it.
    val statusViewLayoutParams = Modifier.align(Alignment.TopCenter)
        .padding(top = dimensionResource(id = R.dimen.libs_status_bar_home_status_margin_top))

    SystemStatusView(
        modifier = statusViewLayoutParams.then(modifier),
        batteryState = systemStatusUiState.batteryState,
        timeState = systemStatusUiState.timeState,
        wifiState = systemStatusUiState.wifiState,
        bluetoothState = systemStatusUiState.bluetoothState,
        tint = tint
    )
}

/**
 * Both lambdas are remembered: the factory once, so AndroidView keeps the same inflation callback,
 * and the update again whenever the tint or any state changes, so AndroidView reruns it with the
 * new values.
 */
@Composable
private fun SystemStatusView(
    modifier: Modifier = Modifier,
    batteryState: BatteryState,
    timeState: TimeState,
    wifiState: NetworkState,
    bluetoothState: BluetoothState,
    tint: Color = MaterialTheme.colorScheme.onSurface,
) {

    // Inflate the view
    val factory: (Context) -> View = remember {
        { context ->
            LayoutInflater.from(context).inflate(R.layout.libs_status_bar_status_bar, null, false)
        }
    }
    // Set attributes and apply a color filter if required
    val update: (View) -> Unit = remember(tint, batteryState, timeState, wifiState, bluetoothState) {
        { inflatedView ->
            val argbInt = tint.toArgb()

            // requireViewById throws if the inflated layout lacks the id, so each id used below
            // must exist in that layout.
            inflatedView.requireViewById<TextView>(R.id.batteryPercentage).apply {
                // A percentage of 80 shows as "80 %", with a space before the sign.
                text = "${batteryState.percentage} %"
                setTextColor(argbInt)
            }

            inflatedView.requireViewById<ImageView>(R.id.batteryIcon).apply {
                setImageResource(batteryState.getIconRes())
                // Runs after the image is set, because the battery icon follows its own rule for
                // whether the tint applies.
                setBatteryColorFilter(batteryState, argbInt)
            }

            inflatedView.requireViewById<TextView>(R.id.time).apply {
                text = timeState.formattedTimeString
                setTextColor(argbInt)
            }

            // The Wi-Fi and Bluetooth icons are tinted in every state.
            inflatedView.requireViewById<ImageView>(R.id.wifiIcon).apply {
                setImageResource(wifiState.getIconRes())
                setColorFilter(argbInt)
            }

            inflatedView.requireViewById<ImageView>(R.id.bluetoothIcon).apply {
                setImageResource(bluetoothState.getIconRes())
                setColorFilter(argbInt)
            }
        }
    }


    // factory runs once per view instance; update runs after it and again after each recomposition
    // that supplies a new lambda.
    AndroidView(
        factory = factory,
        modifier = modifier,
        update = update
    )
}

/**
 * Update the color filter applied to the battery ImageView
 * @receiver the ImageView containing the icon
 * @param batteryState the battery state for the icon
 * @param color the desired color
 */
private fun ImageView.setBatteryColorFilter(
    batteryState: BatteryState,
    color: Int
) {
    // While charging, the tint is applied at every level.
    if (batteryState.isCharging) {
        setColorFilter(color)
    } else {
        when (batteryState.batteryLevel) {
            BatteryLevel.BATTERY_LEVEL_95,
            BatteryLevel.BATTERY_LEVEL_90,
            BatteryLevel.BATTERY_LEVEL_75,
            BatteryLevel.BATTERY_LEVEL_60,
            BatteryLevel.BATTERY_LEVEL_35,
            BatteryLevel.BATTERY_LEVEL_20 -> setColorFilter(color)

            // At the two lowest levels the filter is removed so the drawable shows its own
            // colours; clearing is needed because the view is reused and may still hold the tint
            // from an earlier update.
            BatteryLevel.BATTERY_LEVEL_10,
            BatteryLevel.BATTERY_LEVEL_0 -> clearColorFilter()
        }
    }
}

/**
 * Supply the [SystemStatusUiState] to child composables
 */
private val LocalSystemStatusUiState =
    compositionLocalOf<SystemStatusUiState> {
        // Only evaluated when the local is read with no provider above it.
        error(
            "SystemStatusView crashed: You cannot use SystemStatusView without wrapping your app in SystemStatusProvider()"
        )
    }

/**
 * Supply [SystemStatusUiState] to the downstream composables
 * @param viewModel view model representing status bar states
 */
@Composable
fun SystemStatusProvider(
    viewModel: SystemStatusViewModel = koinViewModel(),
    content: @Composable () -> Unit
) {
    // Collection pauses while the lifecycle is below STARTED; each new emission recomposes the
    // composables that read the local.
    val systemStatusUiState: SystemStatusUiState by viewModel.state.collectAsStateWithLifecycle()
    CompositionLocalProvider(LocalSystemStatusUiState provides systemStatusUiState) {
        content()
    }
}

/**
 * Simple status bar view preview
 */
@ThemePreviews
@Composable
private fun Preview() {
    AppTheme {
        Box(modifier = Modifier.background(AppTheme.colors.voidMono975)) {
            // Uses the default modifier and tint, so the icons take the MaterialTheme onSurface
            // colour.
            SystemStatusView()
        }
    }
}
