/*
 * Closed set of singleton failure kinds for media packet handling.
 */
package com.dorritix.shared.screenshare.model

sealed class MediaPacketError {
    data object ClosedChannel: MediaPacketError()
    data object IOError: MediaPacketError()
    data object UnknownType: MediaPacketError()
}
