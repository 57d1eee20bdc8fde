/*
 * A single-method callback, usable as a lambda, that receives the activity passed to
 * notifyOnPreFinish.
 */
package com.dorritix.common.ui.activity_state_tracking

import android.app.Activity

fun interface OnFinishListener {
    fun onPreFinish(activity: Activity)
}
