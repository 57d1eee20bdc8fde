package com.dorritix.realcompose.grid

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

/**
 * A horizontally-scrolling grid with rows of items.
 *
 * This component implements a grid layout with a fixed number of rows.
 *
 * Items use index-based rendering with focus requesters, allowing the grid to
 * programmatically request focus on any item when scrolling.
 *
 * @param items The list of items to display.
 * @param rowNumber The number of rows in the grid.
 * @param focusedItemIndex The index of the currently focused item.
 * @param setFocusedItemIndex Callback when focused item changes.
 * @param itemKey Function to get a unique key for each item.
 * @param modifier Modifier to apply to the grid.
 * @param isCircular True for circular scrolling, false otherwise.
 * @param showArrows True to show arrows, false otherwise.
 * @param gridState The LazyGridState for controlling scroll.
 * @param itemContent Composable lambda to render each item.
 *
 * @see PagedVerticalGrid
 */
@Composable
fun <T> PagedHorizontalGrid(
    items: List<T>,
    rowNumber: Int,
    focusedItemIndex: Int,
    setFocusedItemIndex: (Int) -> Unit,
    itemKey: (T) -> Any,
    modifier: Modifier = Modifier,
    showArrows: Boolean = true,
    isCircular: Boolean = true,
    gridState: LazyGridState = rememberLazyGridState(),
    itemContent: @Composable LazyGridItemScope.(T, index: Int, realIndex: Int, requester: FocusRequester) -> Unit
) {
    // Delegates to BasePagedGrid, passing the arguments positionally. The literal false in the
    // eighth position is the only difference from PagedVerticalGrid, which passes true there, so
    // it selects the horizontal layout with rowNumber as the fixed row count. Because the
    // arguments are positional, the order must match BasePagedGrid's parameters exactly.
    // showArrows comes before isCircular here, even though the documentation lists them the other
    // way round.
    BasePagedGrid(
        items,
        rowNumber,
        focusedItemIndex,
        setFocusedItemIndex,
        itemKey,
        modifier,
        showArrows,
        false,
        isCircular,
        gridState,
        itemContent,
    )
}
