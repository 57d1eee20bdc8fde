/*
 * On/off status of a device feature, or Unknown, NotSupported.
 */
package com.dorritix.shared

enum class ConnectivityState {
    Unknown,
    NotSupported,
    Off,
    On
}
