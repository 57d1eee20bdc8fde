/*
 * Shuts down, reboots or sleeps the device through three different routes: an activity intent with
 * an internal shutdown action, PowerManager.reboot, and a reflective call into the system power
 * service. Shutdown and sleep catch exceptions and report success as a Boolean. Reboot lets any
 * failure propagate to the caller.
 */
package com.dorritix.devicecontrol.controllers

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

object PowerController {
    const val TAG = "PowerController"
    fun powerDownDevice(context: Context): Boolean {
        Log.i(TAG, "Powering down device.")
        return try {
            val shutdownIntent = Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN")
            // NEW_TASK is needed because the context passed in may not be an Activity.
            shutdownIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(shutdownIntent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Could not power down.", e)
            false
        }
    }

    fun rebootDevice(powerManager: PowerManager) {
        Log.i(TAG, "Rebooting device.")
        // The string is passed as the reboot reason.
        powerManager.reboot("User request")
    }

    fun putDeviceToSleep(): Boolean {
        Log.i(TAG, "Putting device to sleep.")

        return try {
            // Fetches the raw power binder, wraps it with the stub's asInterface, then looks up
            // goToSleepForCustomer on the returned proxy class; any missing class or method lands
            // in the catch and returns false.
            val serviceManager = Class.forName("android.os.ServiceManager")
            val getService = serviceManager.getMethod("getService", String::class.java)
            val powerService = getService.invoke(null, "power")

            val stub = Class.forName("android.os.IPowerManager\$Stub")
            val asInterface = stub.getMethod("asInterface", IBinder::class.java)
            val powerServiceBinder = asInterface.invoke(null, powerService)

            val goToSleepForCustomer = powerServiceBinder::class.java.getMethod(
                "goToSleepForCustomer",
                Long::class.java,
                Int::class.java,
                Int::class.java
            )
            // Current uptime is the event time, and both int arguments are passed as 0.
            goToSleepForCustomer.invoke(powerServiceBinder, SystemClock.uptimeMillis(), 0, 0)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Could not go to sleep.", e)
            false
        }
    }
}
