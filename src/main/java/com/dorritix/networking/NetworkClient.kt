/*
 * Names the two client kinds: the plain base client and the JSON one.
 */
package com.dorritix.networking

enum class NetworkClient {
    BASE,
    JSON,
}
