/*
 * Models the app-switch screen as exactly one of four states: loading, a loaded application list,
 * not connected, or a failed app-switch write.
 */
package com.dorritix.shared.viewmodel.appswitch

import com.dorritix.shared.domain.appswitch.Application
import com.dorritix.shared.domain.model.errors.GattWriteError
import com.dorritix.shared.viewmodel.KmpViewState

sealed class AppSwitchScreenState : KmpViewState {
    data object Loading : AppSwitchScreenState()
    /**
     * currentApp is nullable, so a list can load with no current application.
     */
    data class Loaded(
        val results: List<Application>,
        val currentApp: Application?,
    ) : AppSwitchScreenState()
    data object NotConnected : AppSwitchScreenState()
    data class Failed(val error: GattWriteError.AppSwitch) : AppSwitchScreenState()
}
