package com.dorritix.shared.viewmodel.overview

/**
 * An enum representing the state of a VNC Connectivity status' check model.
 */
enum class ConnectState {
    /**
     * Idle is the state before any connection check has started.
     */
    Idle,
    AttemptingConnect,
    CouldNotConnect,
    Connected
}
