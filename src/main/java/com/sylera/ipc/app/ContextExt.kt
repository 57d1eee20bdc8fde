/*
 * Starts the activity for an implicit intent action in a new task.
 */
package com.sylera.ipc.app

import android.content.Context
import android.content.Intent

fun Context.launchByAction(action: String) = startActivity(
    Intent(action).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
)
