package com.dorritix.realcompose.grid

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.snapping.SnapLayoutInfoProvider
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.pageDown
import androidx.compose.ui.semantics.pageUp
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.diamondedge.logging.logging
import com.dorritix.common.DeviceButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Fraction of an item's height that may sit above the viewport start before it drops out of
 * visibleIndices. For an item 100px tall the cut-off is -70, so offset.y -50 counts and -80 does
 * not.
 */
private const val VISIBLE_ITEM_Y_THRESHOLD = -0.7f

private val log = logging()

/**
 * Base paged grid that moves focus between items with the device's Forward/Backward buttons,
 * scrolling a page at a time when the target item is not fully visible.
 *
 * @param items List of items to display in the grid
 * @param itemsPerRow Number of items per row (columns for vertical, rows for horizontal)
 * @param focusedItemIndex Currently focused item index
 * @param setFocusedItemIndex Callback to update focus
 * @param itemKey Function to generate stable keys for grid items
 * @param modifier Modifier for the grid container
 * @param showArrows Whether to show navigation arrows
 * @param isVertical Whether the grid scrolls vertically (true) or horizontally (false)
 * @param isCircular Whether to wrap around at the ends
 * @param gridState State for the grid
 * @param itemContent Composable content for each grid item
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun <T> BasePagedGrid(
    items: List<T>,
    itemsPerRow: Int,
    focusedItemIndex: Int,
    setFocusedItemIndex: (Int) -> Unit,
    itemKey: (T) -> Any,
    modifier: Modifier = Modifier,
    showArrows: Boolean,
    isVertical: Boolean,
    isCircular: Boolean,
    gridState: LazyGridState,
    itemContent: @Composable LazyGridItemScope.(item: T, index: Int, visibleIndex: Int, focusRequester: FocusRequester) -> Unit
) {
    // One requester per item, recreated when the list changes so indices stay aligned with items.
    val focusRefs = remember(items) { items.map { FocusRequester() } }
    val lastFocusedItem = remember(items) { mutableIntStateOf(-1) }
    val scope = rememberCoroutineScope()
    // Keyed on focusedItemIndex so the captured index is current. Focus on item 0 hides the back
    // arrow even if the grid can still scroll.
    val isFirstItemVisible by remember(focusedItemIndex) {
        derivedStateOf {
            !gridState.canScrollBackward || (focusedItemIndex == 0)
        }
    }
    val isLastItemVisible by remember(items) {
        derivedStateOf {
            gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index?.let {
                // An empty visible list counts as showing the last item, which hides the forward
                // arrow.
                it == items.lastIndex
            } ?: true
        }
    }
    val snappingLayoutInfoProvider = remember { SnapLayoutInfoProvider(gridState) }
    val snapFlingBehaviour = rememberSnapFlingBehavior(snappingLayoutInfoProvider)
    val visibleIndices = remember {
        mutableStateListOf<Int>()
    }
    LaunchedEffect(gridState) {
        snapshotFlow {
            gridState.layoutInfo.visibleItemsInfo.map { item ->
                GridVisibleItemTrackInfo(item.index,
                    item.offset,
                    item.size)
            }
        }
            .collectLatest { visibleItems ->
                visibleIndices.clear()
                visibleItems.forEach { item ->
                    val positionThreshold = (if (isVertical) item.size.height else item.size.width) * VISIBLE_ITEM_Y_THRESHOLD
                    if ((if (isVertical) item.offset.y else item.offset.x) >= positionThreshold) {
                        visibleIndices.add(item.indexInList)
                    }
                }
            }
    }
    // Runs whenever the caller changes the focused index, and when the items' focus targets change
    // (tiles that arrive after the grid is shown), scrolling to it and requesting focus there.
    LaunchedEffect(focusedItemIndex, focusRefs) {
        moveFocusToIndex(
            focusRefs = focusRefs,
            focusedItemIndex = focusedItemIndex,
            scope = scope,
            lastFocusedItem = lastFocusedItem,
            gridState = gridState,
            setFocusedItemIndex = setFocusedItemIndex,
            targetIndex = focusedItemIndex
        )
    }
// Add Forward/Backward button support for focus navigation
    val keyEventModifier = modifier.onKeyEvent { event ->
        val deviceButton = DeviceButton.from(event.key)
        if (event.type == KeyEventType.KeyDown && deviceButton == DeviceButton.Forward) {
            // Move focus to next item
            val nextIndex = (focusedItemIndex + 1).takeIf { it <= items.lastIndex }
            moveFocusToIndex(
                focusRefs = focusRefs,
                focusedItemIndex = focusedItemIndex,
                scope = scope,
                lastFocusedItem = lastFocusedItem,
                gridState = gridState,
                setFocusedItemIndex = setFocusedItemIndex,
                targetIndex = nextIndex ?: (if (isCircular) 0 else items.lastIndex)
            )
        } else if (event.type == KeyEventType.KeyDown && deviceButton == DeviceButton.Backward) {
            // Move focus to previous item
            val prevIndex = (focusedItemIndex - 1).takeIf { it >= 0 }
            moveFocusToIndex(
                focusRefs = focusRefs,
                focusedItemIndex = focusedItemIndex,
                scope = scope,
                lastFocusedItem = lastFocusedItem,
                gridState = gridState,
                setFocusedItemIndex = setFocusedItemIndex,
                targetIndex = prevIndex ?: (if (isCircular) items.lastIndex else 0)
            )
        }
        // Returns false even after handling, so the key event still reaches other handlers.
        false
    }
// Add PageUp/PageDown semantics for scrolling
    val semanticsModifier = Modifier.semantics(
        mergeDescendants = false
    ) {
        pageUp {
            scope.launch {
                gridState.scrollUpOnePage()
            }
            // Reports success at once. The scroll runs afterwards in the coroutine.
            true
        }
        pageDown {
            scope.launch {
                gridState.scrollDownOnePage()
            }
            true
        }
    }
    // Hidden arrows use alpha 0 instead of being removed, so the grid keeps the same size and
    // position.
    val scrollUpAlpha = if (isFirstItemVisible || !showArrows) 0f else 1f
    val scrollDownAlpha = if (isLastItemVisible || !showArrows) 0f else 1f
    if (isVertical) {
        // Vertical scrolling grid (primary axis is vertical)
        Column(
            modifier = keyEventModifier,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowUp,
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .alpha(scrollUpAlpha)
            )
            LazyVerticalGrid(
                columns = GridCells.Fixed(itemsPerRow),
                modifier = semanticsModifier.weight(1f),
                state = gridState,
                flingBehavior = snapFlingBehaviour,
                userScrollEnabled = false
            ) {
                items(
                    count = items.size,
                    key = { index -> itemKey(items[index]) }
                ) { index ->
                    itemContent(items[index], index, visibleIndices.indexOf(index), focusRefs[index])
                }
            }

            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .alpha(scrollDownAlpha)
            )
        }
    } else {
        // Horizontal scrolling grid (primary axis is horizontal)
        Row(
            modifier = keyEventModifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .alpha(scrollUpAlpha)
            )
            // Same as the vertical layout with rows as the fixed axis. Left and right arrows take
            // the up and down roles.
            LazyHorizontalGrid(
                rows = GridCells.Fixed(itemsPerRow),
                modifier = semanticsModifier.weight(1f),
                state = gridState,
                flingBehavior = snapFlingBehaviour,
                userScrollEnabled = false
            ) {
                items(
                    count = items.size,
                    key = { index -> itemKey(items[index]) }
                ) { index ->
                    itemContent(items[index], index, visibleIndices.indexOf(index), focusRefs[index])
                }
            }

            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .alpha(scrollDownAlpha)
            )
        }
    }
}

private fun moveFocusToIndex(
    focusRefs: List<FocusRequester>,
    focusedItemIndex: Int,
    scope: CoroutineScope,
    lastFocusedItem: MutableIntState,
    gridState: LazyGridState,
    setFocusedItemIndex: (Int) -> Unit,
    targetIndex: Int,
) {
    log.debug {
        "Moving focus to index: $targetIndex, previously focused ${lastFocusedItem.intValue}"
    }
    // Guards both the requester lookup and empty lists. With no items, every index is rejected.
    if (targetIndex !in focusRefs.indices) {
        log.debug { "Target index is not in the focusRefs indices" }
        return
    }
    // Skips a target equal to the recorded target of the last move, so repeated presses toward it
    // do nothing.
    if (targetIndex == lastFocusedItem.intValue) {
        log.debug { "Target $targetIndex is already focused, ignoring" }
        return
    }
    // Records the target of this move; the next call's early return checks against it.
    lastFocusedItem.intValue = targetIndex
    scope.launch {
        // Before the grid's first layout nothing is visible and a page scroll returns at once, so
        // the loop below would spin; it waits for that layout first.
        snapshotFlow { gridState.layoutInfo.totalItemsCount }.first { it > 0 }
        // Scrolls a page at a time until the target is fully visible, so a far target may take
        // several scrolls. Focus is requested only after that, because the target's requester is
        // only attached once the item is composed.
        while (!gridState.isItemVisible(targetIndex)) {
            // A target after the first visible item scrolls down, and one before it scrolls up.
            if (targetIndex >= (gridState.fullyVisibleItemsInfo.firstOrNull()?.index ?: 0)) {
                gridState.scrollDownOnePage()
            } else {
                gridState.scrollUpOnePage()
            }
        }
        setFocusedItemIndex(targetIndex)
        focusRefs[targetIndex].requestFocus()
    }
}

private suspend fun LazyGridState.scrollUpOnePage() {
    val fullyVisibleItemsInfo = fullyVisibleItemsInfo
    // With no fully visible item there is nothing to measure a page from, so no scroll happens.
    val firstVisibleIndex = fullyVisibleItemsInfo.firstOrNull()?.index ?: return
    // Jumps back by the number of fully visible items. With the first at 8 and 4 visible, this
    // scrolls to 4. It is clamped at 0.
    val scrollToIndex = (firstVisibleIndex - fullyVisibleItemsInfo.size).coerceAtLeast(0)
    scrollToItem(scrollToIndex, 0)
}

private suspend fun LazyGridState.scrollDownOnePage() {
    val fullyVisibleItemsInfo = fullyVisibleItemsInfo
    val firstVisibleIndex = fullyVisibleItemsInfo.firstOrNull()?.index ?: return
    // Jumps forward by the visible count. With the first at 8 and 4 visible, this scrolls to 12.
    // It is clamped to the last item.
    val scrollToIndex =
        (firstVisibleIndex + fullyVisibleItemsInfo.size).coerceAtMost(layoutInfo.totalItemsCount - 1)
    scrollToItem(scrollToIndex, 0)
}

fun LazyGridState.isItemVisible(index: Int): Boolean {
    return fullyVisibleItemsInfo.any { it.index == index }
}

/**
 * An item counts as fully visible when its start along the scroll axis is no more than 30px before
 * the viewport start and does not begin past the viewport end.
 */
val LazyGridState.fullyVisibleItemsInfo: List<LazyGridItemInfo>
    get() = layoutInfo.visibleItemsInfo.mapNotNull { itemInfo ->
        // Excludes items more than 30px before the start or starting past the viewport end
        val start = if (layoutInfo.orientation == Orientation.Vertical) itemInfo.offset.y else itemInfo.offset.x
        if (start < -30 || start > layoutInfo.viewportEndOffset) {
            null
        } else {
            itemInfo
        }
    }
