/*
 * Adds the call that sends a pre-finish notification to registered listeners.
 */
package com.dorritix.common.ui.activity_state_tracking

import android.app.Activity

interface FinishTrackableDelegate : FinishTrackable {
    fun notifyOnPreFinish(activity: Activity)
}
