/*
 * Builds a LaunchAppCommand that launches the given KnownApplication using the context held here.
 */
package com.sylera.ipc.app

import android.content.Context
import com.dorritix.common.KnownApplication

class LaunchAppCommandFactory(
    private val context: Context
) {
    fun create(knownApplication: KnownApplication): LaunchAppCommand {
        return LaunchKnownAppCommand(knownApplication, context)
    }
}
