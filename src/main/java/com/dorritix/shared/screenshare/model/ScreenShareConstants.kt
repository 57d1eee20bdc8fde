/*
 * Holds the fixed network port number for screen sharing.
 */
package com.dorritix.shared.screenshare.model

object ScreenShareConstants {
    const val PORT = 7007
}
