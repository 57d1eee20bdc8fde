package com.dorritix.realcompose

import androidx.compose.ui.focus.FocusRequester

/**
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
class FocusNavigationParams(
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
