/*
 * Describes one page of conversations decoded from JSON, where the list is read from the "chats"
 * key and paging fields default when absent.
 */
package com.dorritix.shared.data.conversation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConversationsResponse(
    @SerialName("chats") val conversations: List<ConversationItem>,
    val total: Int = 0,
    val limit: Int = 20,
    val offset: Int = 0
)
