/*
 * Fills the account servers with 45 conversations, one of them titled "Torque settings", and signs
 * in through the browser before the chat history screen is built. The first load shows 40
 * conversations and reports more. loadMore fetches the other 5, after which hasMore is false. A
 * search filters the loaded list. Logging out must then empty it.
 */
package com.dorritix.shared.viewmodel.chathistory

import com.dorritix.shared.auth.Auth0TokenRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import servers.AccountServers
import testing.pumping
import testing.startCompanion
import testing.stopCompanion
import testing.waitFor
import testing.withBrowser

/** C12: the chat history pages through the user's conversations and filters them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatHistoryTest {
    private val servers = AccountServers.start()
    private val koin = startCompanion()
    @After fun stop() { servers.close(); stopCompanion() }


    @Test fun conversationsArePagedAndFiltered() {
        // 45 is one full page of 40 plus a partial page of 5, so the second page is the last.
        repeat(45) { servers.chats += "chat-$it" to if (it == 7) "Torque settings" else "Shift report $it" }
        servers.browserUser = AccountServers.User("user-7", "Ada", "ada@example.org")
        val auth = koin.get<Auth0TokenRepository>()
        pumping { withBrowser { auth.authenticate().getOrThrow() } }
        val screen = koin.get<ChatHistoryViewModel>()

        waitFor("the first page") { screen.state.value.allConversations.isNotEmpty() && !screen.state.value.isLoading }
        assertEquals(40, screen.state.value.conversations.size)
        assertTrue(screen.state.value.hasMore)
        screen.loadMore()
        // allConversations holds every page loaded so far, while conversations is what the screen
        // shows.
        waitFor("the next page") { screen.state.value.allConversations.size == 45 }
        assertEquals(false, screen.state.value.hasMore)
        screen.setSearchQuery("torque")
        // The lowercase query matches "Torque settings", and the result is read at once, so
        // filtering is synchronous.
        assertEquals(listOf("chat-7"), screen.state.value.conversations.map { it.id })

        // signing out clears the history
        auth.logout()
        waitFor("the cleared history") { screen.state.value.allConversations.isEmpty() }
        screen.onCleared()
    }
}
