/*
 * Four connection states: in progress, normal, and two distinct failure kinds.
 */
package com.dorritix.shared.viewmodel.overview

enum class WifiState {
    Connecting,
    Normal,
    UnableToConnect,
    WrongPassword,
}
