/*
 * Frame height and width, with a width-to-height ratio computed once on first use.
 */
package com.dorritix.shared.screenshare.model

data class Resolution(val height: Int, val width: Int) {
    val ratio by lazy {
        width.toFloat() / height.toFloat()
    }
}
