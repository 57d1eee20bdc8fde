package com.dorritix.shared.screenshare.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Control events. Each subtype is tagged with a short serial name so the
 * receiver knows what kind of event it's processing.
 */
@Serializable
sealed class ControlEvent {

    /**
     * The coordinates of a touch
     * @param x    The x position on the screen
     * @param y    The y position on the screen
     * @param action The touch action
     * @param buttonState The button state
     */
    @Serializable
    @SerialName("t")
    data class TouchEvent(
        @ProtoNumber(1) val x: Weight,
        @ProtoNumber(2) val y: Weight,
        @ProtoNumber(3) val action: Int,
        @ProtoNumber(4) val buttonState: Int
    ) : ControlEvent()

    /**
     * A simple key to press
     * @param code Key in form of Int
     */
    @Serializable
    @SerialName("k")
    data class KeycodeEvent(
        @ProtoNumber(1) val code: Int,
    ) : ControlEvent()


    /**
     * A string to be typed directly into focus
     * @param value the string to send
     */
    @Serializable
    @SerialName("s")
    data class StringEvent(
        @ProtoNumber(1) val value: String
    ) : ControlEvent()
}
