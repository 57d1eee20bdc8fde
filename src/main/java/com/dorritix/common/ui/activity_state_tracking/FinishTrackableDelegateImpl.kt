/*
 * Holds pre-finish listeners weakly and calls each one still reachable when notifyOnPreFinish
 * runs.
 */
package com.dorritix.common.ui.activity_state_tracking

import android.app.Activity
import java.lang.ref.WeakReference

class FinishTrackableDelegateImpl : FinishTrackableDelegate {

    /**
     * WeakReference compares by identity, so adding the same listener twice stores two entries.
     */
    private val listeners = mutableSetOf<WeakReference<OnFinishListener>>()

    override fun notifyOnPreFinish(activity: Activity) {
        listeners.forEach { it.get()?.onPreFinish(activity) }
    }

    override fun addFinishListener(listener: OnFinishListener) {
        listeners.add(WeakReference(listener))
    }

    override fun removeFinishListener(listener: OnFinishListener) {
        // Also drops entries whose listener has been garbage collected.
        listeners.removeIf { it.get() == listener || it.get() == null }
    }
}
