/*
 * Keeps the chat history screen state in step with sign-in by collecting the auth state, loading
 * the first page when a user authenticates and resetting everything when they sign out. The
 * refresh and loadMore calls read the current auth state right away and launch fetchPage, which is
 * also where the auth collector's loads end up. fetchPage marks the state as loading, asks the
 * repository for up to 40 conversations at an offset, and then either replaces or extends the
 * list. A successful response is dropped if the signed-in identity changed while it was in flight.
 */
package com.dorritix.shared.viewmodel.chathistory

import com.diamondedge.logging.logging
import com.dorritix.shared.auth.Auth0AuthState
import com.dorritix.shared.auth.Auth0TokenRepository
import com.dorritix.shared.data.conversation.ConversationRepository
import com.dorritix.shared.viewmodel.KmpViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChangedBy

/**
 * ViewModel managing the chat history screen state.
 *
 * Fetches conversations from the repository layer directly.
 * Loads from the start and supports pagination ("See More")
 * in 40-item chunks.
 */
class ChatHistoryViewModel(
    private val conversationRepo: ConversationRepository,
    private val auth0TokenRepo: Auth0TokenRepository,
) : KmpViewModel<ChatHistoryState>(ChatHistoryState()) {

    companion object {
        private val log = logging("ChatHistoryViewModel")
        /**
         * Used as the request limit. loadMore's next offset is the number already loaded, so the
         * pages start at 0, 40, 80 and so on.
         */
        private const val PAGE_SIZE = 40
    }

    init {
        // Collection starts when the object is built, so the first load needs no call from the
        // screen.
        observeAuthState()
    }

    // -------------------------------------------------------------------------
    // Auth observation — triggers fetch when user becomes authenticated
    // -------------------------------------------------------------------------

    private fun observeAuthState() {
        viewModelScope.launch {
            // Keying on identity means a new token for the same user (same sub) is ignored and
            // does not trigger another fetch.
            auth0TokenRepo.authState
                .distinctUntilChangedBy { it.identityKey() }
                .collect { authState ->
                    when (authState) {
                        is Auth0AuthState.Authenticated -> {
                            log.debug { "Auth state: authenticated, fetching conversations" }
                            fetchFromStart(authState.accessToken)
                        }
                        is Auth0AuthState.NotAuthenticated -> {
                            log.debug { "Auth state: not authenticated, clearing conversations" }
                            // Resets to a default state, which drops the list, the search query
                            // and any error.
                            updateState { ChatHistoryState() }
                        }
                        is Auth0AuthState.Loading -> {
                            // Keeps whatever is already shown while auth resolves.
                            log.debug { "Auth state: loading" }
                        }
                    }
                }
        }
    }

    // Key used to ignore repeated emissions for the same user / auth phase
    private fun Auth0AuthState.identityKey(): String = when (this) {
        is Auth0AuthState.Authenticated -> "authenticated:${user.sub}"
        is Auth0AuthState.NotAuthenticated -> "not_authenticated"
        is Auth0AuthState.Loading -> "loading"
    }

    // -------------------------------------------------------------------------
    // Actions
    // -------------------------------------------------------------------------

    fun setSearchQuery(query: String) {
        // Only stores the query and never triggers a fetch.
        updateState { copy(searchQuery = query) }
    }

    /**
     * Force refresh from the start.
     */
    fun refresh() {
        val authState = auth0TokenRepo.authState.value
        if (authState is Auth0AuthState.Authenticated) {
            log.debug { "Refresh triggered" }
            viewModelScope.launch {
                fetchFromStart(authState.accessToken)
            }
        } else {
            log.debug { "Refresh skipped — not authenticated" }
        }
    }

    /**
     * Load the next page of conversations.
     */
    fun loadMore() {
        val authState = auth0TokenRepo.authState.value
        if (authState !is Auth0AuthState.Authenticated) return
        // Skips the call while a fetch is marked as loading, so one page request does not overlap
        // another.
        if (currentState.isLoading) return
        
        // Example: with 40 loaded and a total of 95, the next fetch uses offset 40. After 80 are
        // loaded it uses offset 80, and once 95 are loaded the check returns early.
        val currentCount = currentState.allConversations.size
        if (currentCount >= currentState.totalConversationCount) {
            log.debug { "loadMore: already loaded all (${currentCount}/${currentState.totalConversationCount})" }
            return
        }

        viewModelScope.launch {
            fetchPage(authState.accessToken, offset = currentCount, append = true)
        }
    }

    // -------------------------------------------------------------------------
    // Internal fetch
    // -------------------------------------------------------------------------

    private suspend fun fetchFromStart(accessToken: String) {
        fetchPage(accessToken, offset = 0, append = false)
    }

    private suspend fun fetchPage(accessToken: String, offset: Int, append: Boolean) {
        log.debug { "Fetching conversations offset=$offset append=$append" }
        // Records who was signed in when the request started, so the success handler can detect a
        // user switch or sign-out.
        val requestKey = auth0TokenRepo.authState.value.identityKey()
        
        updateState {
            // Cleared again on both success and failure below.
            copy(isLoading = true)
        }

        // Returns a Result, so exactly one of onSuccess or onFailure runs.
        conversationRepo.fetchConversations(
            accessToken = accessToken,
            limit = PAGE_SIZE,
            offset = offset,
        ).onSuccess { response ->
            if (auth0TokenRepo.authState.value.identityKey() != requestKey) return@onSuccess
            // With append the new page is added after the existing items; without it the list is
            // replaced. The total is taken from every response.
            updateState {
                copy(
                    allConversations = if (append) allConversations + response.conversations else response.conversations,
                    totalConversationCount = response.total,
                    isLoading = false,
                    error = null,
                )
            }
            log.debug { "Loaded ${response.conversations.size} conversations, total=${response.total}" }
        }.onFailure { exception ->
            log.error { "Fetch failed: ${exception.message}" }
            // The conversations already loaded are kept, and error holds the exception message,
            // which may itself be null.
            updateState {
                copy(isLoading = false, error = exception.message)
            }
        }
    }
}
