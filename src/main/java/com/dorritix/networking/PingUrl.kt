package com.dorritix.networking

/**
 * Enum class representing common ping URLs for different regions.
 *
 * @property url The URL string for this ping endpoint
 */
internal enum class PingUrl(val url: String) {
    /**
     * Global ping URL using Google's generate_204 endpoint.
     */
    Global("https://www.google.com/generate_204"),

    /**
     * China-specific ping URL using Baidu's endpoint.
     */
    China("https://www.baidu.com"),
}
