package com.dorritix.realcompose

/**
 * Data holder used by [FlowLayout] to store all pre-calculated values for layout rendering.
 *
 * @property itemPositions A list of [layout position][ItemPosition]
 * @property indicatorPosition A [Pair] of x and y representing the indicator/callout position
 * @property width The max calculated width of all composables
 * @property height The max calculated height of all composables
 */
internal data class FlowLayoutResult(
    val itemPositions: List<ItemPosition>,
    val indicatorPosition: Pair<Int, Int>?,
    val width: Int,
    val height: Int,
)
