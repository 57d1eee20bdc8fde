package com.dorritix.realcompose.toast

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope

/**
 * A scope for views inside a [Toast].
 */
public interface ToastScope : AnimatedVisibilityScope, BoxScope

/**
 * The [ToastScope] of a shown toast: its animation scope and the box that holds its content.
 */
internal class ToastScopeImpl(
    animatedVisibilityScope: AnimatedVisibilityScope,
    boxScope: BoxScope,
) : ToastScope, AnimatedVisibilityScope by animatedVisibilityScope, BoxScope by boxScope
