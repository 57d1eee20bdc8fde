/*
 * Starts an app through its package's launch intent, adds the caller's flags and extras, and
 * returns a logged Result.
 */
package com.sylera.ipc.app

import android.content.Context
import android.os.Bundle
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.common.KnownApplication

private val log = logging()
fun KnownApplication.launch(context: Context, intentFlags: Int, extras: Bundle? = null) : Result<Unit> {
    return runCatching {
        context.packageManager.getLaunchIntentForPackage(packageName)
            ?.apply {
                // OR keeps the flags the launch intent already carries.
                flags = flags or intentFlags

                extras?.let { putExtras(it) }
            }
            ?.let { context.startActivity(it) }
            ?: error("Could not find a launch activity for $packageName")
    }.onFailure { error ->
        when (error) {
            is IllegalStateException -> {
                // A missing launch intent raises IllegalStateException through error(). Only its
                // message is logged.
                log.error { error.message.toString() }
            }

            else -> {
                log.error(error) { "Could not launch $packageName" }
            }
        }
    }
}
