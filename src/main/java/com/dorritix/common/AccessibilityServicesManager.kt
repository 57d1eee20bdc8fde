package com.dorritix.common

import com.diamondedge.logging.logging

/**
 * Manager for accessibility service enable/disable operations.
 *
 * Provides high-level operations to:
 * - Enable a service by adding it to the enabled services list
 * - Disable a service by removing it from the enabled services list
 * - Check if a service is currently enabled
 *
 * @param delegate The [AccessibilityServicesDelegate] that handles reading/writing the services list
 */
class AccessibilityServicesManager(private val delegate: AccessibilityServicesDelegate) {
    companion object {
        /**
         * The fully-qualified class name of Ari's accessibility service.
         * Format: "package/class".
         */
        const val Ari = "com.sylera.ari/com.sylera.ari.accessibility.AriAccessibilityService"
        private val log = logging()
    }

    /**
     * Enables the specified accessibility service by adding it to the enabled services list.
     *
     * If the service already appears in the list, this method does nothing.
     * The service is added with a colon separator if other services are already enabled.
     *
     * @param service Fully-qualified service name (e.g., "com.example/.Service")
     */
    fun enableService(service: String) {
        log.d { "Enabling $service" }
        val existingServices = delegate.services
        // Whole entries are compared, so a service whose name is the prefix of an enabled one is
        // still added.
        if (isServiceEnabled(service)) {
            return
        }
        // A blank list gets the bare name so no leading colon is written: "" becomes "a/.S", and
        // "x/.T" becomes "x/.T:a/.S".
        delegate.services = if (existingServices.isNotBlank()) {
            "${existingServices}:$service"
        } else {
            service
        }
    }

    /**
     * Disables the specified accessibility service by removing it from the enabled services list.
     *
     * If the service is not in the list, the list is written back unchanged.
     *
     * @param service Fully-qualified service name to disable
     */
    fun disableService(service: String) {
        val existingServices = delegate.services
        // Every entry exactly equal to service is dropped, duplicates included. An empty string
        // splits into one empty entry, so "" is written back as "".
        val newServices = existingServices.split(":").filterNot { it == service }.joinToString(":")
        // The list is always written back, even when nothing was removed.
        delegate.services = newServices
    }

    /**
     * Checks whether the specified accessibility service is currently enabled.
     *
     * @param service Fully-qualified service name to check
     * @return true if the service is in the enabled services list, false otherwise
     */
    fun isServiceEnabled(service: String): Boolean {
        // Entries are compared whole after splitting on colons.
        return delegate.services.split(":").contains(service)
    }
}
