package com.dorritix.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class LongChunkedValue<T>(val entry: T, val index: Int, val size: Int) {
    /**
     * True for index size - 1 or beyond; zero size makes every entry last.
     */
    val isLast: Boolean
        get() = index >= size - 1

}
