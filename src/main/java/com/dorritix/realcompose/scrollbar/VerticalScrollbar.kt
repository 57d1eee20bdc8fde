/*
 * Draws a vertical scroll indicator for a ScrollState as a thin, full-height Spacer whose draw
 * modifier works out where the thumb goes. VerticalScrollbar sizes the Spacer and attaches
 * drawScrollbar. drawScrollbar maps the scroll offset and viewport size onto the Spacer's own
 * height and passes the result to drawVerticalScrollbar. The preview places it beside a scrolling
 * Text that shares one ScrollState.
 */
package com.dorritix.realcompose.scrollbar

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.tooling.preview.datasource.LoremIpsum
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun VerticalScrollbar(
    modifier: Modifier = Modifier,
    state: ScrollState,
    thickness: Dp = 8.dp,
    color: Color
) {
    Spacer(
        modifier = modifier
            .fillMaxHeight()
            .width(thickness)
            .drawScrollbar(state, color)
    )
}
private fun Modifier.drawScrollbar(
    state: ScrollState,
    color: Color,
    cornerRadius: Dp = 4.dp
): Modifier = drawWithCache {
    val scrollbarTop: Float
    val scrollbarHeight: Float
    if (state.canScrollForward || state.canScrollBackward) {
        val maxScrollOffset = state.maxValue
        val viewportSize = state.viewportSize

        val totalHeight = viewportSize + maxScrollOffset

        val viewportRatio = size.height / state.viewportSize
        // topDown turns scroll pixels into track pixels: with viewport 1000, maxValue 3000 and a
        // track 1000 high, the ratio is 1 and topDown is 0.25, so value 1500 gives top 375 and
        // height 250.
        val topDown = viewportSize / totalHeight.toFloat() * viewportRatio
        scrollbarTop = state.value * topDown
        scrollbarHeight = state.viewportSize * topDown
    } else {
        // nothing to scroll: zero-height scrollbar
        scrollbarTop = 0f
        scrollbarHeight = 0f
    }
    val radius = cornerRadius.toPx()
    drawVerticalScrollbar(scrollbarTop, scrollbarHeight, radius, color)
}
@Composable
private fun VerticalScrollbarPreview(
  @PreviewParameter(LoremIpsum::class) text: String
) {
  Row(verticalAlignment = Alignment.Top) {
    // A single scrollState drives both the Text and the scrollbar, so the thumb follows the text's
    // scroll position.
    val scrollState = rememberScrollState()
    Text(text = text, modifier = Modifier
      .weight(1f)
      .verticalScroll(scrollState))
    VerticalScrollbar(
      state = scrollState,
      color = Color.White
    )
  }
}
