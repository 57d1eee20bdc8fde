package com.sylera.ipc.app

import android.os.Bundle

/**
 * Implementations report launch failures through the returned Result rather than throwing.
 */
interface LaunchAppCommand {
    /**
     * @param intentFlags - Extra flags, like [Intent.FLAG_ACTIVITY_NEW_TASK] (which is required when launching from a non-visual context like a [android.app.Service])
     * @param extras - any extra Application specific data that should be added to the intent
     */
    fun execute(intentFlags: Int = 0, extras: Bundle? = null) : Result<Unit>
}
