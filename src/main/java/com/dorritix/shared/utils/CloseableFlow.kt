/*
 * Handle returned by watch(); calling close() stops delivery of further values.
 */
package com.dorritix.shared.utils

interface CloseableFlow {
    fun close()
}
