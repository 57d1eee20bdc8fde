/*
 * Adapts KnownApplication.launch to LaunchAppCommand by fixing the application and context at
 * construction.
 */
package com.sylera.ipc.app

import android.content.Context
import android.os.Bundle
import com.dorritix.common.KnownApplication

class LaunchKnownAppCommand(
    private val knownApplication: KnownApplication,
    private val context: Context
) : LaunchAppCommand {
    override fun execute(intentFlags: Int, extras: Bundle?) =
        knownApplication.launch(context, intentFlags, extras)
}
