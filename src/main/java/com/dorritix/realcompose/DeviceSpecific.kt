/*
 * Maps each DeviceType to resource IDs: a button-guide drawable and a display-name string. Both
 * are exhaustive when expressions with no else branch, so adding a DeviceType entry fails to
 * compile until both mappings handle it. The resource annotations on the getters let lint check
 * how callers use the returned Ints.
 */
package com.dorritix.realcompose

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dorritix.common.DeviceType

/**
 * The drawable ID of the image that shows the button guide for the device type.
 */
@get:DrawableRes
val DeviceType.buttonGuideImage: Int
    get() = when (this) {
        // Both Arc models share a single guide image.
        DeviceType.Arc3, DeviceType.Arc2 -> {
            R.drawable.libs_real_compose_arc_button_guide
        }

        DeviceType.VuzixM400 -> {
            R.drawable.libs_real_compose_vuzix_button_guide
        }

        // Navigator500, Navigator520 and NavigatorZ1 all reuse the same navigator guide.
        DeviceType.Navigator500 -> {
            R.drawable.libs_real_compose_navigator_button_guide
        }

        DeviceType.Navigator520 -> {
            R.drawable.libs_real_compose_navigator_button_guide
        }

        DeviceType.NavigatorZ1 -> {
            R.drawable.libs_real_compose_navigator_button_guide
        }

        // Other has no guide of its own and falls back to the navigator guide.
        DeviceType.Other -> {
            R.drawable.libs_real_compose_navigator_button_guide
        }

        // Rokid also uses the navigator guide.
        DeviceType.Rokid -> {
            R.drawable.libs_real_compose_navigator_button_guide
        }
    }

/**
 * The resource ID of the device type as a readable string.
 */
@get:StringRes
val DeviceType.displayName: Int
    get() = when (this) {
        // Unlike the guide image, every type gets its own name string, including Arc3 and Arc2.
        DeviceType.Arc3 -> R.string.libs_real_compose_arc_3
        DeviceType.Arc2 -> R.string.libs_real_compose_arc_2
        DeviceType.VuzixM400 -> R.string.libs_real_compose_vuzix_m400
        DeviceType.Navigator500 -> R.string.libs_real_compose_navigator_500
        DeviceType.Navigator520 -> R.string.libs_real_compose_navigator_520
        DeviceType.NavigatorZ1 -> R.string.libs_real_compose_navigator_z1
        DeviceType.Other -> R.string.libs_real_compose_other
        DeviceType.Rokid -> R.string.libs_real_compose_rokid_glasses
    }
