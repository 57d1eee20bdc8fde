package com.dorritix.realcompose

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.max

/**
 * Arranges [items] in a horizontal flow limited to [maxLines] lines. When not all items fit,
 * the items that don't fit are left out and the composable from [overflowIndicator] is placed
 * after the last visible item.
 *
 * @param items the list of element instances.
 * @param overflowIndicator composable shown when there is overflow. Its int parameter is the
 * number of elements that are not displayed.
 * @param modifier Modifier to apply to this layout node.
 * @param maxLines maximum number of lines for the flow layout to take up.
 * @param horizontalSpacing horizontal spacing between the elements.
 * @param verticalSpacing vertical spacing between the lines.
 * @param itemContent elements in the flow.
 */
@Composable
public fun <T : Any> ContextualFlowRow(
    items: List<T>,
    overflowIndicator: @Composable (remainingElementCount: Int) -> Unit,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    horizontalSpacing: Dp = 8.dp,
    verticalSpacing: Dp = 8.dp,
    itemContent: @Composable (T) -> Unit
) {
    // Reset to the full count whenever the list changes. The measure pass writes the placed count
    // back here, which recomposes the second indicator with the hidden count.
    val displayCount = remember(items) { mutableIntStateOf(items.size) }
    val measurePolicy = remember(items, maxLines, horizontalSpacing, verticalSpacing, displayCount) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // Layout needs every item plus the two indicator boxes. Any other shape, or an
                // empty list, lays out as nothing.
                if (items.isEmpty() || measurables.size < items.size + 2) {
                    return layout(0, 0) {}
                }
                // Items and indicators get minimum size 0 and unbounded height. Only the width is
                // capped.
                val itemConstraints = Constraints(maxWidth = constraints.maxWidth)
                val itemMeasurables = measurables.subList(0, items.size)
                val itemPlaceables = itemMeasurables.map { it.measure(itemConstraints) }
                // The indicator showing the full item count reserves the space for the indicator.
                val template = measurables[items.size].measure(itemConstraints)
                // Always measured, but placed only when the result has an indicator position.
                val overflow = measurables[items.size + 1].measure(itemConstraints)
                val result = calculateLayout(
                    itemSizes = itemPlaceables.map { IntSize(it.width, it.height) },
                    indicatorWidth = template.width,
                    indicatorHeight = template.height,
                    maxWidth = constraints.maxWidth,
                    maxLines = maxLines,
                    horizontalSpacing = horizontalSpacing.roundToPx(),
                    verticalSpacing = verticalSpacing.roundToPx()
                )
                // Items from this index on are hidden. The second indicator shows items.size minus
                // this value.
                displayCount.intValue = result.itemPositions.size
                return layout(
                    width = result.width.coerceIn(constraints.minWidth, constraints.maxWidth),
                    height = result.height.coerceIn(constraints.minHeight, constraints.maxHeight)
                ) {
                    result.itemPositions.forEach {
                        itemPlaceables[it.index].placeRelative(it.x, it.y)
                    }
                    result.indicatorPosition?.let {
                        overflow.placeRelative(it.first, it.second)
                    }
                }
            }
        }
    }
    Layout(
        modifier = modifier,
        measurePolicy = measurePolicy,
        content = {
            items.forEach { itemContent(it) }
            Box { overflowIndicator(items.size) }
            Box {
                // Clamped so the count is never negative.
                overflowIndicator(max(0, items.size - displayCount.intValue))
            }
        }
    )
}

internal fun calculateLayout(
    itemSizes: List<IntSize>,
    indicatorWidth: Int,
    indicatorHeight: Int,
    maxWidth: Int,
    maxLines: Int,
    horizontalSpacing: Int,
    verticalSpacing: Int
): FlowLayoutResult {
    val itemPositions = ArrayList<ItemPosition>(itemSizes.size)
    var x = 0
    var y = 0
    var lineY = 0
    var maxX = 0
    var line = 1
    var foundLine = false

    for ((index, it) in itemSizes.withIndex()) {
        // The x > 0 test means the first item of a line is always placed, even if it is wider than
        // maxWidth.
        if (x > 0 && x + it.width > maxWidth) {
            // A wrap needed on the last allowed line means overflow.
            if (line >= maxLines) {
                foundLine = true
                break
            }
            y += lineY + verticalSpacing
            line++
            x = 0
            lineY = 0
        }
        // Only the last allowed line reserves room for the indicator. The final item needs no
        // indicator after it. Example: maxWidth 100, x 40, width 30, spacing 8, indicator 25 gives
        // 103 > 100, so this item is dropped.
        if (line >= maxLines && index < itemSizes.size - 1 &&
            (x + it.width + horizontalSpacing + indicatorWidth) > maxWidth
        ) {
            // This item would fit, but then the indicator could not be placed. Don't place this
            // item and stop here.
            foundLine = true
            break
        }
        itemPositions += ItemPosition(index, x, y)
        lineY = max(lineY, it.height)
        maxX = max(maxX, x + it.width)
        // x keeps the trailing spacing, so the indicator lands one spacing after the last item.
        x += it.width + horizontalSpacing
    }
    // On overflow the indicator goes after the last placed item, vertically centered in its row.
    return if (foundLine) {
        // Example: lineY 40 and indicatorHeight 20 give an offset of 10 below y.
        val rowHeight = max(lineY, indicatorHeight)
        FlowLayoutResult(
            itemPositions,
            Pair(
                first = x,
                second = ((rowHeight - indicatorHeight) / 2) + y
            ),
            width = max(maxX, x + indicatorWidth),
            height = y + rowHeight
        )
    } else {
        FlowLayoutResult(itemPositions, null, maxX, y + lineY)
    }
}
