package com.dorritix.common

/**
 * Interface for resources that can be closed when no longer needed.
 */
interface CloseableResource {
    /**
     * Closes and releases the resource.
     */
    fun close()
}
