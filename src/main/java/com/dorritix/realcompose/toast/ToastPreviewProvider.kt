/*
 * Supplies three fixed toast preview cases, one timed and two with infinite duration, and names
 * each preview after its case label.
 */
package com.dorritix.realcompose.toast

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class ToastPreviewProvider : PreviewParameterProvider<ToastPreviewCase> {
    /**
     * Order matters, because getDisplayName finds a case by its position in this sequence.
     */
    override val values: Sequence<ToastPreviewCase> =
        sequenceOf(
            ToastPreviewCase(
                label = "Finite (3s)",
                duration = 3.toDuration(DurationUnit.SECONDS),
                isInitiallyVisible = true,
            ),
            ToastPreviewCase(
                label = "Infinite",
                duration = Duration.INFINITE,
                isInitiallyVisible = true,
            ),
            ToastPreviewCase(
                label = "Initially not visible",
                duration = Duration.INFINITE,
                isInitiallyVisible = false,
            ),
        )

    /**
     * Walks the sequence to the index on every call; an index outside 0 to 2 throws
     * IndexOutOfBoundsException.
     */
    override fun getDisplayName(index: Int): String = values.elementAt(index).label
}
