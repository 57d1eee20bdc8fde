/*
 * Opens a Wi-Fi setup screen through a chain of fallbacks. It first tries the Configuration app.
 * If that fails and an older MyTraining build is present, it opens MyTraining with a wifi_setup
 * extra. Otherwise it opens the system Wi-Fi settings.
 */
package com.sylera.ipc.app

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import androidx.core.os.bundleOf
import com.dorritix.common.KnownApplication

fun Context.launchGetConnected(intentFlags : Int) {
    KnownApplication.Configuration
        .launch(this, intentFlags)
        .recoverCatching { ex ->
            // Older MyTraining builds provide the wifi setup flow instead
            if (isOldMyTrainingInstalled()) {
                KnownApplication.MyTraining.launch(this, intentFlags, bundleOf("training_action" to "wifi_setup")).getOrThrow()
            }
            else {
                // Rethrowing keeps the result a failure, so the settings fallback still runs.
                throw ex
            }
        }
        .onFailure { ex ->
            launchByAction(Settings.ACTION_WIFI_SETTINGS)
        }
}

private fun Context.isOldMyTrainingInstalled(): Boolean {
    val component = ComponentName(
        KnownApplication.MyTraining.packageName,
        "com.dorritix.training.ui.tutorials.TutorialActivity",
    )
    // getActivityInfo throws when the component is missing, so success means the tutorial activity
    // exists.
    return kotlin.runCatching {
        packageManager.getActivityInfo(
            component,
            0,
        )
    }.isSuccess
}
