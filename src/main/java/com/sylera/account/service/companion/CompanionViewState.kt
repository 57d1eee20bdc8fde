/*
 * Carries the one connection flag a companion screen renders, defaulting to disconnected.
 */
package com.sylera.account.service.companion

import com.dorritix.realcompose.BaseViewState

data class CompanionViewState(
    val isConnected: Boolean = false
) : BaseViewState
