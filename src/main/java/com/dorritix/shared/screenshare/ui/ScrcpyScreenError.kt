/*
 * Lists the failure kinds an error state can carry, separating manual from automatic retry.
 */
package com.dorritix.shared.screenshare.ui

enum class ScrcpyScreenError {
    UNREACHABLE_SERVER,
    WIFI_DIRECT_CONNECTION_FAILED,
    PHONE_WIFI_OFF,
    SESSION_FAILED_SHOULD_RETRY_MANUALLY,
    SESSION_FAILED_SHOULD_RETRY_AUTOMATICALLY,
}
