/*
 * Identifies the running hardware once, from Build.BRAND and Build.MODEL, when Environment is
 * first accessed, and exposes the result as deviceType.
 */
package com.dorritix.common

import android.content.res.Resources
import android.os.Build
import com.diamondedge.logging.logging

object Environment {
    private val log = logging()

    /**
     * Brand matching ignores case but model matching is exact. An unmatched brand yields Other.
     */
    val deviceType: DeviceType = run {
        val type = when {
            Build.BRAND.equals("Almer", ignoreCase = true) -> {
                DeviceType.Arc2
            }
            Build.BRAND.equals("DorriTix", ignoreCase = true) -> {
                // An unknown DorriTix model falls back to Navigator520 rather than Other.
                when (Build.MODEL) {
                    "A31G" -> DeviceType.Arc3
                    "T21G" -> determineNavigator500or520()
                    "T21S" -> DeviceType.NavigatorZ1
                    else -> DeviceType.Navigator520
                }
            }
            Build.BRAND.equals("Vuzix", ignoreCase = true) -> {
                DeviceType.VuzixM400
            }
            Build.BRAND.equals("Rokid", ignoreCase = true) -> {
                DeviceType.Rokid
            }
            else -> DeviceType.Other
        }

        log.d { "Determining device type for ${Build.BRAND} ${Build.MODEL} -> $type" }
        type
    }

    override fun toString(): String {
        return "Environment: device = $deviceType"
    }

    /**
     * Tells the two T21G models apart by screen size. Exactly 1280 wide and 720 high gives
     * Navigator520. Any other size, including the same pixels reported as 720 by 1280, gives
     * Navigator500.
     */
    private fun determineNavigator500or520(): DeviceType {
        val displayMetrics = Resources.getSystem().displayMetrics
        return if (displayMetrics.widthPixels == 1280 && displayMetrics.heightPixels == 720) {
            DeviceType.Navigator520
        } else {
            DeviceType.Navigator500
        }
    }
}
