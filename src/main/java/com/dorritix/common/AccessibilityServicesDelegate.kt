package com.dorritix.common

/**
 * Delegate interface for reading and writing the system's enabled accessibility services.
 *
 * The [services] property uses a colon-separated format.
 *
 * @see AccessibilityServicesManager for high-level service management operations
 */
interface AccessibilityServicesDelegate {
    /**
     * Colon-separated string of enabled accessibility services.
     *
     * Example: "com.example/.Service1:com.example/.Service2"
     */
    var services: String
}
