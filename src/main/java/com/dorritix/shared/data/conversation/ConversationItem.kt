/*
 * Serializable record of one conversation: id, title, optional summary and timestamp, and a
 * message count.
 */
package com.dorritix.shared.data.conversation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * On decoding, absent fields take their defaults, and messageCount is read from the key
 * message_count.
 */
@Serializable
data class ConversationItem(
    val id: String,
    val title: String,
    val summary: String? = null,
    @SerialName("message_count")
    val messageCount: Int = 0,
    val timestamp: String? = null,
)
