/*
 * Packs a collection into serializable chunks whose estimated encoded length stays within
 * maxChunkSize. mapToChunks groups the items, then mapGroupedItemsToChunks numbers each group with
 * its position and the total count.
 */
package com.dorritix.shared.domain.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

@Serializable
data class LongChunkedValue<T>(val entry: T, val index: Int, val size: Int) {
    /**
     * For example, index 2 with size 3 gives 2 >= 2, so that chunk is the last.
     */
    val isLast: Boolean
        get() = index >= size - 1

}

inline fun <reified T> Collection<T>.mapToChunks(
    itemSize: (T) -> Int,
    maxChunkSize: Int,
    // Serialized length of an empty chunk, used as the base size of every chunk
    emptyChunkSize: Int = Json.encodeToString(
        serializer<LongChunkedValue<List<T>>>(),
        LongChunkedValue(emptyList<T>(), index = 10, size = 10)
    ).length,
    delimiterSize: Int = 1,
): List<LongChunkedValue<List<T>>> {
    val sizeMap = associateWith { itemSize(it) }
    val sortedByDesc = sortedByDescending { sizeMap[it] }
    val takenItemsSize = this.size
    var takenItems = 0
    // These flags follow positions in sortedByDesc, not in the original collection.
    val isItemTakenList = MutableList(takenItemsSize) { false }
    val groupedItems = mutableListOf<List<T>>()
    // Each pass scans the untaken items from largest to smallest and adds every one that still
    // fits. For example, with emptyChunkSize 5, limit 20 and sizes 8, 6 and 4, the first chunk is
    // 8 and 6 (5+8+7=20), and 4 goes to a second chunk.
    while (takenItems != this.size) {
        var currentItemSize = emptyChunkSize
        val currentChunkItems = mutableListOf<T>()
        sortedByDesc.forEachIndexed { index, item ->
            if (isItemTakenList[index]) return@forEachIndexed
            // Every item after the first in a chunk also pays for one delimiter.
            val toAdd = sizeMap[item]!! + if (currentChunkItems.isEmpty()) 0 else delimiterSize
            if (currentItemSize + toAdd <= maxChunkSize) {
                currentChunkItems += item
                currentItemSize += toAdd
                takenItems++
                isItemTakenList[index] = true
            }
        }
        // Nothing fit, so every remaining item alone exceeds maxChunkSize; packing fails rather
        // than return chunks without those items.
        if (currentChunkItems.isEmpty()) {
            throw UnsupportedOperationException("None of the remaining items $sortedByDesc fits in one chunk")
        }
        groupedItems += currentChunkItems
    }
    return groupedItems.mapGroupedItemsToChunks()
}

fun <T> List<List<T>>.mapGroupedItemsToChunks(): List<LongChunkedValue<List<T>>> = mapIndexed { index, items ->
    LongChunkedValue(
        items,
        index = index,
        size = size
    )
}
