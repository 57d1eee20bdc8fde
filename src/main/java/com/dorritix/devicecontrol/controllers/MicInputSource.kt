/*
 * Lists the three microphone input sources: wired, Bluetooth and built-in.
 */
package com.dorritix.devicecontrol.controllers

enum class MicInputSource {
    WIRED,
    BLUETOOTH,
    BUILT_IN
}
