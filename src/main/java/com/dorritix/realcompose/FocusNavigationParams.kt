package com.dorritix.realcompose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.diamondedge.logging.logging
import com.dorritix.common.Environment
import com.dorritix.common.isButtonNavigationAvailable

private val log = logging("FocusNavigationParams")

/**
 * Class that helps to manage focus, and assists with navigating from one composable to the next
 * based on button navigation (e.g. HMT-1 left/right arrow buttons).  This may be retrieved through
 * calling [rememberFocusNavigationParams], or a list of params may be retrieved by calling
 * [rememberCyclicFocusNavigationParams].  Then, these params may be supplied to the constructor
 * of composables that accept this class instance.
 * @property currentFocusRequester Focus requester IN THIS instance.
 * @property nextFocusRequester Focus requester for the next focusable component when the "right"
 * arrow button is pressed
 * @property previousFocusRequester Focus requester for the previous focusable component when the
 * "left" arrow button is pressed
 *
 * This class manages the focus states for a focusable component, indicating the current,
 * next, and previous focus requesters. [FocusRequester] should be passed parameters to properly
 * handle focus on nested contents.
 *
 * [NavigableButton] or Composables that use [focusProperties]
 * to identify [FocusRequester] for next/previous will need to observe [nextFocusRequester] or
 * [previousFocusRequester] for keyboard input, and forward that to the appropriate source.
 * Any other source with a [FocusRequester] can simply call [FocusRequester.requestFocus] on the
 * [FocusRequester].
 *
 * @property currentFocusRequester The [FocusRequester] for the view corresponding
 * to this button
 * @property nextFocusRequester The [FocusRequester] for the view that follows this
 * button
 * @property previousFocusRequester The [FocusRequester] for the view that precedes
 * this button
 */
data class FocusNavigationParams(
    val currentFocusRequester: FocusRequester,
    val nextFocusRequester: FocusRequester,
    val previousFocusRequester: FocusRequester
) {
    /**
     * NO_FOCUS is -1 so it can never match a valid zero-based item position, which marks the case
     * where nothing was focused before.
     */
    companion object {

        /**
         * Constant used to identify what location in terms of position of which item was focused
         * previously.  This is useful for cases of providing navigation wraparounds for focus, where
         * you're able to navigate to the very first or last element from any of the other zones
         */
        const val NO_FOCUS = -1

        /**
         * Wrap a single [FocusRequester] into [FocusNavigationParams]
         *
         * @param focusRequester The [FocusRequester] to populate all fields with
         * @return a new instance of [FocusNavigationParams]
         */
        fun single(focusRequester: FocusRequester) = FocusNavigationParams(
            currentFocusRequester = focusRequester,
            nextFocusRequester = focusRequester,
            previousFocusRequester = focusRequester
        )
    }
}

/**
 * Separate requesters not tied to any cluster, so nothing navigates to or from them.
 */
val focusNavigationParamsPreview = FocusNavigationParams(
    FocusRequester(), FocusRequester(), FocusRequester()
)

/**
 * Returns [FocusNavigationParams] whose [FocusNavigationParams.currentFocusRequester] can be used
 * to manually request focus. If using [modifier.setFocusRequester] or [modifier.buttonNavigable],
 * this [FocusRequester] can be used to request the initial focus on a particular component.
 * Note that this is not needed when using a screen-reader, as then the component with focus doesn't
 * matter.  Exactly one FocusRequester should be used for a component, even if that component
 * supports button navigation.
 * Note that, if using this, this *must* be called only once to avoid conflict when using pages
 * with nested "directions", and also to ensure states are kept across recompositions.
 * @param requestInitialFocus Whether to request focus when launching this Composable.
 */
@Composable
fun rememberFocusNavigationParams(
    requestInitialFocus: Boolean = true
): FocusNavigationParams = rememberCyclicFocusNavigationParams(
    count = 1, initialFocusIndex = if (requestInitialFocus) 0 else -1
).first()

/**
 * Responsible for creating a [List] of objects that can be used for button navigation between a
 * cluster of components e.g. a row of layout items in a navigation bar.  If a component is focused
 * and the left/right button arrows are pressed, then the focus will move to the next or previous
 * item depending on the element within [List] to which the [FocusRequester] is attached.  Note
 * also that this will "wrap," i.e. if the "right" button is presses when the LAST item is focused,
 * then the FIRST item is focused.  Similarly, if the "left" button is pressed while the first
 * element is focused, then the last element is selected.
 *
 * This [List] should be called only ONCE per set of cluster of layout items.
 *
 * If using a screen-reader, [FocusNavigationParams.currentFocusRequester] can be ignored.
 *
 * @param count Number of items within one cluster that state is required for
 * @param initialFocusIndex Which element within the [List] to set the focus to initially.  If -1,
 * then no item is initially requested.
 */
@Composable
fun rememberCyclicFocusNavigationParams(count: Int, initialFocusIndex: Int = 0): List<FocusNavigationParams> {
    // Keyed on count, so changing the cluster size creates a fresh set of requesters and drops
    // focus links to the old ones; count 0 gives an empty list.
    val focusRequesters = remember(count) { List(count) { FocusRequester() } }
    // Initial focus is only requested when button navigation is available; the params are still
    // built either way.
    if (Environment.isButtonNavigationAvailable()) {
        // Re-runs only when the requester list or the index changes, so recompositions do not
        // steal focus back to the initial item.
        LaunchedEffect(focusRequesters, initialFocusIndex) {
            // getOrNull covers both -1 and indexes past the end; with count 3, index 3 yields null
            // and nothing is focused.
            val targetFocusRequester = focusRequesters.getOrNull(initialFocusIndex)
            if (targetFocusRequester != null) {
                targetFocusRequester.requestFocus()
            } else if (initialFocusIndex >= 0) {
                log.w {
                    "initialFocusIndex $initialFocusIndex out of bounds for size ${focusRequesters.size}. Skipping focus request."
                }
            }
        }
    }
    // Built once per requester list, so each item keeps the same params across recompositions.
    return remember(focusRequesters) {
        // Neighbours wrap around: with count 3, item 2 points next to item 0 and item 0 points
        // previous to item 2. With count 1, the single requester is its own next and previous.
        focusRequesters.mapIndexed { index, currentFocusRequester ->
            FocusNavigationParams(
                currentFocusRequester = currentFocusRequester,
                nextFocusRequester = focusRequesters.getOrElse(index + 1) { focusRequesters[0] },
                previousFocusRequester = focusRequesters.getOrElse(index - 1) { focusRequesters.last() }
            )
        }
    }
}
