/*
 * Lists the recognised device models. brandDevices drops Other, and supportedDevices also drops
 * Arc2.
 */
package com.dorritix.common

enum class DeviceType {
    Arc2,
    Arc3,
    Navigator500,
    Navigator520,
    NavigatorZ1,
    VuzixM400,
    Rokid,
    Other,
    ;

    companion object {
        val brandDevices = entries.filterNot { it == Other }
        val supportedDevices = brandDevices.filterNot { it == Arc2 }
    }
}
