/*
 * Closed set of failures that link search and connect flows report.
 */
package com.dorritix.shared.domain.link

sealed class ARDeviceConnectionError {
    data object AlreadyConnected : ARDeviceConnectionError()
    data object TimedOut : ARDeviceConnectionError()
    data object BTError : ARDeviceConnectionError()
}
