/*
 * Lets an object register and remove listeners for pre-finish notifications.
 */
package com.dorritix.common.ui.activity_state_tracking

interface FinishTrackable {
    fun addFinishListener(listener: OnFinishListener)

    fun removeFinishListener(listener: OnFinishListener)
}
