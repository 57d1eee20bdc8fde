/*
 * Immutable snapshot emitted by ForegroundAppListener, whose defaults form an empty, untriggered
 * state.
 */
package com.dorritix.shared.viewmodel.appswitch

import com.dorritix.shared.domain.appswitch.Application

data class ForegroundAppScreenState(
    val currentApp: Application? = null,
    val previousApp: Application? = null,
    val appSwitchTriggered: Boolean = false,
    val notifyAboutAppSwitch: Boolean = false
)
