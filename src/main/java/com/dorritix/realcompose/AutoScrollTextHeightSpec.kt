package com.dorritix.realcompose

/**
 * Sealed so a `when` over Auto and Lines can be exhaustive without an else branch.
 */
sealed class AutoScrollTextHeightSpec {

    /**
     * Height is determined automatically.
     */
    object Auto : AutoScrollTextHeightSpec()

    /**
     * Fixed number of lines.
     * @param count number of visible lines
     * @param addExtraSpace whether to add extra space
     */
    data class Lines(
        val count: Int,
        val addExtraSpace: Boolean = false
    ) : AutoScrollTextHeightSpec()
}
