/*
 * Holds chat history screen state, deriving the visible list from the search query and whether
 * more conversations remain beyond those loaded.
 */
package com.dorritix.shared.viewmodel.chathistory

import com.dorritix.shared.data.conversation.ConversationItem
import com.dorritix.shared.viewmodel.KmpViewState

data class ChatHistoryState(
	val allConversations: List<ConversationItem> = emptyList(),
	val searchQuery: String = "",
	val isLoading: Boolean = false,
	val error: String? = null,
	val totalConversationCount: Int = 0
) : KmpViewState {
	/**
	 * Filtered conversations based on search query
	 */
	val conversations: List<ConversationItem>
		get() = if (searchQuery.isBlank()) {
			// A blank or whitespace-only query shows every loaded conversation.
			allConversations
		} else {
			// Matches title or summary case-insensitively; a null summary never matches.
			allConversations.filter { conversation ->
				conversation.title.contains(searchQuery, ignoreCase = true) ||
				conversation.summary?.contains(searchQuery, ignoreCase = true) == true
			}
		}
	
	/**
	 * Compares loaded items to the total; 20 loaded of 45 gives true.
	 */
	val hasMore: Boolean
		get() = allConversations.size < totalConversationCount
}
