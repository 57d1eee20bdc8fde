package com.dorritix.realcompose.grid

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * Represents information about a visible item inside the grid.
 *
 * @property indexInList The index of the item in the list.
 * @property offset The position (offset) of the item on screen.
 * @property size The size (dimensions) of the item.
 */
internal data class GridVisibleItemTrackInfo(
    val indexInList: Int,
    val offset: IntOffset,
    val size: IntSize,
)
