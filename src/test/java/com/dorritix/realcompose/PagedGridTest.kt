/*
 * Drives PagedHorizontalGrid through its focus and scroll rules. The grid starts empty and gets 60
 * items after the window is up; the test then moves focusedItemIndex from 0 to 59 and back. The
 * grid writes focus changes back through setFocusedItemIndex, and the item slot reports the tile
 * that holds focus into hasFocus. The shared LazyGridState lets the test read which items are
 * fully visible after each change. Each step is followed by many main-looper idles, because
 * scrolling and focus requests settle over more than one frame.
 */
package com.dorritix.realcompose

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.dorritix.realcompose.grid.PagedHorizontalGrid
import com.dorritix.realcompose.grid.fullyVisibleItemsInfo
import com.dorritix.realcompose.theme.AppTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.idleMain

/**
 * R3: a paged grid, shown in a window that is already up with item 0 focused and its tiles loaded
 * late, gives the first tile focus, then scrolls a page at a time to the item that is focused,
 * forward and back.
 */
@RunWith(RobolectricTestRunner::class)
class PagedGridTest {
    @Test fun lateTilesTakeFocusAndTheFocusedItemIsScrolledIntoViewEitherWay() {
        var focused by mutableIntStateOf(0)
        var items by mutableStateOf(emptyList<Int>())
        // Stays -1 until some tile gains focus, so the first check proves that the late tiles
        // really took it.
        var hasFocus = -1
        val state = androidx.compose.foundation.lazy.grid.LazyGridState()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            AppTheme {
                PagedHorizontalGrid(items = items, rowNumber = 2, focusedItemIndex = focused,
                    setFocusedItemIndex = { focused = it }, itemKey = { it }, gridState = state) { item, _, _, requester ->
                    Text("item $item", Modifier.width(200.dp).focusRequester(requester)
                        .onFocusChanged { if (it.isFocused) hasFocus = item }.focusable())
                }
            }
        }
        idleMain()
        // The items arrive only after the first idle, so the grid must hand focus to tile 0 when
        // it appears rather than at first composition.
        items = (0 until 60).toList()
        repeat(10) { idleMain() }
        assertEquals(0, hasFocus)
        val firstPage = state.fullyVisibleItemsInfo.map { it.index }
        // The first page must show some items but not the last one, so that moving focus to 59
        // forces a scroll.
        assertTrue("first page $firstPage", 59 !in firstPage && firstPage.isNotEmpty())
        focused = 59
        repeat(50) { idleMain() }
        assertTrue(state.fullyVisibleItemsInfo.any { it.index == 59 })
        assertEquals(59, hasFocus)
        focused = 0
        repeat(50) { idleMain() }
        // Scrolling back brings the first item to the start, so the first visible index is 0
        // again.
        assertEquals(0, state.firstVisibleItemIndex)
        assertEquals(0, hasFocus)
    }
}
