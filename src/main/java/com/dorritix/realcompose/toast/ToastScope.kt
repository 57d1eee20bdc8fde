package com.dorritix.realcompose.toast

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope

/**
 * A scope for views inside a [Toast].
 */
public interface ToastScope : AnimatedVisibilityScope, BoxScope
