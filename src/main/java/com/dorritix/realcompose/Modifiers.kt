package com.dorritix.realcompose

import android.media.AudioManager
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext

//--------------------------------------------------------------------------------------------------
// Use Button Navigation (Focus Management)
//--------------------------------------------------------------------------------------------------


/*
Append navigation directions to an existing Modifier chain
 */
fun Modifier.setNavigableDirections(focusParams: FocusNavigationParams) =
    this.then(
        Modifier
            .focusProperties {
                // Forced on so the component can receive button focus even if it would not be
                // focusable by default.
                canFocus = true
                // Only left and right are set; up and down keep the default focus search.
                right = focusParams.nextFocusRequester
                left = focusParams.previousFocusRequester
            }
    )

/*
Append focus requester to an existing Modifier chain
 */
fun Modifier.setFocusRequester(
    focusRequester: FocusRequester,
    onFocusChanged: (FocusState) -> Unit,
) =
    this
        .focusRequester(focusRequester)
        .onFocusChanged(onFocusChanged)
        .playSoundOnFocus()

/*
Combines [setNavigableDirections] and [setFocusRequester]
 */
fun Modifier.buttonNavigable(
    focusParams: FocusNavigationParams,
    onFocusChanged: (FocusState) -> Unit,
) =
    this.setNavigableDirections(focusParams)
        .setFocusRequester(focusParams.currentFocusRequester, onFocusChanged)
//--------------------------------------------------------------------------------------------------

//--------------------------------------------------------------------------------------------------
// Button Navigation Focus Sound
//--------------------------------------------------------------------------------------------------

/**
 * [Modifier] that plays the default button-navigation-on-focus sound.
 */
fun Modifier.playSoundOnFocus(): Modifier = composed {
    val context = LocalContext.current
    // Remembered without a key, so the service lookup happens once per composition of this
    // modifier.
    val audioManager = remember { context.getSystemService(AudioManager::class.java) }
    // The callback is remembered so the same lambda is passed on each recomposition instead of a
    // new one.
    val onFocusChanged = remember(audioManager) {
        { focusState: FocusState ->
            if (focusState.hasFocus) {
                // The volume passed here is a fraction between 0 and 1, so this plays at half
                // volume.
                audioManager?.playSoundEffect(
                    AudioManager.FX_KEY_CLICK,
                    0.5f
                )
            }
        }
    }
    // Plays on every focus gain, including focus requested in code, not only focus reached by a
    // button press.
    this.onFocusChanged(onFocusChanged)
}

//--------------------------------------------------------------------------------------------------
// Expand content modifiers
//--------------------------------------------------------------------------------------------------


/**
 * [Modifier] that clips and expands the composable vertically and/or horizontally.
 * [isExpanded] determines the current expansion of the composable.
 */
private fun Modifier.expandInLayout(
    isExpanded: () -> Boolean,
    expandWidth: Boolean = true,
    expandHeight: Boolean = true
): Modifier =
    clipToBounds().layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // isExpanded is read during layout rather than composition, so a state change it reads
        // only triggers a re-layout.
        val isExpanded = isExpanded()
        // When collapsed, the axis being expanded reports 0. An axis that is not being expanded
        // always keeps the measured size.
        val width = if (!isExpanded && expandWidth) 0
        else placeable.width
        // For example, with expandHeight only and isExpanded false, a 100x40 child reports 100x0.
        val height = if (isExpanded || !expandHeight) placeable.height
        else 0

        // Content is still measured at full size and placed at the origin; clipToBounds hides
        // whatever falls outside the reduced size.
        layout(width, height) {
            placeable.place(0, 0)
        }
    }

/**
 * [Modifier] that clips and expands the composable vertically.
 * [isExpanded] determines the current expansion of the composable.
 */
fun Modifier.expandHeight(
    isExpanded: () -> Boolean
): Modifier = expandInLayout(
    isExpanded = isExpanded,
    expandWidth = false,
    expandHeight = true
)

/**
 * [Modifier] that clips and expands the composable horizontally.
 * [isExpanded] determines the current expansion of the composable.
 */
fun Modifier.expandWidth(
    isExpanded: () -> Boolean
): Modifier = expandInLayout(
    isExpanded = isExpanded,
    expandWidth = true,
    expandHeight = false
)

/**
 * [Modifier] that clips and expands the composable vertically and horizontally.
 * [isExpanded] determines the current expansion of the composable.
 */
fun Modifier.expandSize(
    isExpanded: () -> Boolean
): Modifier = expandInLayout(
    isExpanded = isExpanded,
    expandWidth = true,
    expandHeight = true
)

//--------------------------------------------------------------------------------------------------
