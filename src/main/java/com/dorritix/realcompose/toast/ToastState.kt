package com.dorritix.realcompose.toast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Text, visibility and restart key are snapshot state, so readers recompose when show or hide
 * changes them.
 */
@Stable
public class ToastState internal constructor(
    initialText: String = "",
    isInitiallyVisible: Boolean = false,
) {
    /**
     * The current text of this [ToastState].
     */
    public var text: String by mutableStateOf(initialText)
        private set

    /**
     * Whether the [Toast] associated with this [ToastState] is visible.
     */
    public var visible: Boolean by mutableStateOf(isInitiallyVisible)
        private set

    /**
     * Internal tracking variable, incremented on each show, so that showing the same text
     * again can be told apart from the previous show.
     */
    internal var restartKey: Int by mutableIntStateOf(0)
        private set

    /**
     * Show a [Toast], setting the [ToastState] text to [text] and setting [visible] to true.
     */
    public fun show(text: String) {
        this.text = text
        // Text is set before visibility, so the toast never becomes visible with the previous
        // text.
        show()
    }

    /**
     * Show a [Toast], setting [visible] to true.
     */
    public fun show() {
        visible = true
        // Incremented even when already visible, so showing the same text twice still counts as a
        // new show.
        restartKey++
    }

    /**
     * Hide a [Toast], setting [visible] to false.
     */
    public fun hide() {
        // Leaves text and restartKey unchanged, so a later show() redisplays the last text.
        visible = false
    }
}

/**
 * Creates and remembers a [ToastState] for controlling a [Toast].
 */
@Composable
public fun rememberToastState(
    initialText: String = "",
    isInitiallyVisible: Boolean = false,
): ToastState =
    remember {
        // Initial values are read only on first composition; later argument changes are ignored.
        ToastState(initialText, isInitiallyVisible)
    }
