/*
 * Models the activity lifecycle steps as a closed set of states, with the pause, stop and destroy
 * states carrying why the transition happens.
 */
package com.dorritix.common.ui.activity_state_tracking

sealed class ActivityState {
    data object NotCreated : ActivityState()

    data object PreFinish : ActivityState()

    data object Created : ActivityState()

    /**
     * The three flags record whether the transition comes from recreation, finishing or
     * navigation, and the same trio appears on Paused and Stopped.
     */
    data class Destroyed(val isRecreating: Boolean, val isFinishing: Boolean, val isNavigating: Boolean) : ActivityState()

    data class Paused(val isRecreating: Boolean, val isFinishing: Boolean, val isNavigating: Boolean) : ActivityState()

    data object Resumed : ActivityState()

    data object Started : ActivityState()

    data class Stopped(val isRecreating: Boolean, val isFinishing: Boolean, val isNavigating: Boolean) : ActivityState()
}
