/*
 * Reports whether a listener's id is among the confirmed listeners.
 */
package com.dorritix.shared.blebridge.link

internal suspend fun <Response : Any> isListenerConfirmed(listener: LinkImpl.Listener<Response>, confirmedListeners: Set<String>): Boolean {
    return listener.id in confirmedListeners
}
