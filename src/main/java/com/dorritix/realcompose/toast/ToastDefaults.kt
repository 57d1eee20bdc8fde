package com.dorritix.realcompose.toast

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Default values for the [Toast] [AnimatedVisibility] enter and exit transitions, and the
 * default duration a [Toast] is displayed for.
 */
public object ToastDefaults {
    /**
     * The default duration a [Toast] is displayed for.
     */
    public val duration: Duration = 5.toDuration(DurationUnit.SECONDS)

    /**
     * The default enter [AnimatedVisibility] transition, applied to the [Toast] content.
     */
    public val enter: EnterTransition = fadeIn(initialAlpha = 0f) + expandVertically()

    /**
     * The default exit [AnimatedVisibility] transition, applied to the [Toast] content.
     */
    public val exit: ExitTransition = fadeOut(targetAlpha = 0f) + shrinkVertically()
}
