package com.dorritix.shared.viewmodel.chathistory

import com.dorritix.shared.auth.Auth0TokenRepository
import com.dorritix.shared.data.conversation.ConversationRepository
import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import org.dortario.multiplatform.oidc.appsupport.AndroidCodeAuthFlowFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import servers.AccountServers
import servers.Browser
import testing.waitFor

/** C12: the chat history pages through the user's conversations and filters them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatHistoryTest {
    private val servers = AccountServers.start()
    private val node = Preferences.userRoot().node("chat-history-test-${System.nanoTime()}")
    @After fun stop() { servers.close(); node.removeNode() }


    @Test fun conversationsArePagedAndFiltered() {
        repeat(45) { servers.chats += "chat-$it" to if (it == 7) "Torque settings" else "Shift report $it" }
        servers.browserUser = AccountServers.User("user-7", "Ada", "ada@example.org")
        val http = HttpClient(OkHttp)
        val auth = Auth0TokenRepository(AndroidCodeAuthFlowFactory(Browser.codeFlow), PreferencesSettings(node), http)
        runBlocking { auth.authenticate().getOrThrow() }
        val screen = ChatHistoryViewModel(ConversationRepository(http, auth), auth)

        waitFor("the first page") { screen.state.value.allConversations.isNotEmpty() && !screen.state.value.isLoading }
        assertEquals(40, screen.state.value.conversations.size)
        assertTrue(screen.state.value.hasMore)
        screen.loadMore()
        waitFor("the next page") { screen.state.value.allConversations.size == 45 }
        assertEquals(false, screen.state.value.hasMore)
        screen.setSearchQuery("torque")
        assertEquals(listOf("chat-7"), screen.state.value.conversations.map { it.id })

        // signing out clears the history
        auth.logout()
        waitFor("the cleared history") { screen.state.value.allConversations.isEmpty() }
        screen.onCleared()
    }
}
