package com.dorritix.realcompose.grid

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

/**
 * A vertically-scrolling grid with columns of items.
 *
 * This component implements a grid layout with a fixed number of columns.
 *
 * Items use index-based rendering with focus requesters, allowing the grid to
 * programmatically request focus on any item when scrolling.
 *
 * @param items The list of items to display.
 * @param itemsPerRow The number of columns in the grid.
 * @param focusedItemIndex The index of the currently focused item.
 * @param setFocusedItemIndex Callback when focused item changes.
 * @param itemKey Function to get a unique key for each item.
 * @param modifier Modifier to apply to the grid.
 * @param isCircular True for circular scrolling, false otherwise.
 * @param showArrows True to show arrows, false otherwise.
 * @param gridState The LazyGridState for controlling scroll.
 * @param itemContent Composable lambda to render each item.
 *
 * @see PagedHorizontalGrid
 */
@Composable
fun <T> PagedVerticalGrid(
    items: List<T>,
    itemsPerRow: Int,
    focusedItemIndex: Int,
    setFocusedItemIndex: (Int) -> Unit,
    itemKey: (T) -> Any,
    modifier: Modifier = Modifier,
    showArrows: Boolean = true,
    isCircular: Boolean = true,
    gridState: LazyGridState = rememberLazyGridState(),
    itemContent: @Composable LazyGridItemScope.(T, index: Int, realIndex: Int, requester: FocusRequester) -> Unit
) {
    // Delegates to BasePagedGrid with the same positional order as PagedHorizontalGrid. The only
    // difference is the literal true in the eighth position, which selects the vertical layout, so
    // itemsPerRow takes the slot that rowNumber fills in the horizontal variant. If
    // BasePagedGrid's parameters are reordered, both wrappers must be updated together. Swapping
    // showArrows and isCircular would still compile, since both are Boolean, but it would silently
    // exchange their behaviour.
    BasePagedGrid(
        items,
        itemsPerRow,
        focusedItemIndex,
        setFocusedItemIndex,
        itemKey,
        modifier,
        showArrows,
        true,
        isCircular,
        gridState,
        itemContent,
    )
}
