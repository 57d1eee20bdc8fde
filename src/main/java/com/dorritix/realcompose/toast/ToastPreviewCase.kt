/*
 * Preview setup: display label, toast duration and whether initially visible.
 */
package com.dorritix.realcompose.toast

import kotlin.time.Duration

internal data class ToastPreviewCase(
    val label: String,
    val duration: Duration,
    val isInitiallyVisible: Boolean,
)
