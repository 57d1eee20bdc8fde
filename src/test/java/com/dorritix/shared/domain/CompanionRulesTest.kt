package com.dorritix.shared.domain

import com.dorritix.shared.blebridge.commands.command.commandJson
import com.dorritix.shared.domain.model.LongChunkedValue
import com.dorritix.shared.domain.model.login.FailReason
import com.dorritix.shared.domain.model.login.LoginState
import com.dorritix.shared.domain.model.login.isActive
import com.dorritix.shared.domain.model.mapToChunks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the companion's jobs: chunked values and the login states on the wire. */
class CompanionRulesTest {
    @Test fun valuesArePackedLargestFirstIntoChunksThatFit() {
        val chunks = listOf("aaaa", "bb", "cccccc", "d").mapToChunks(itemSize = { it.length }, maxChunkSize = 10, emptyChunkSize = 2)
        // 2 + 6 + 1 = 9 for "cccccc", then "d"; "aaaa" and "bb" with a delimiter: 2 + 4 + 1 + 2 = 9
        assertEquals(listOf(listOf("cccccc", "d"), listOf("aaaa", "bb")), chunks.map { it.entry })
        assertEquals(listOf(0 to 2, 1 to 2), chunks.map { it.index to it.size })
        assertTrue(chunks.last().isLast && !chunks.first().isLast)
        // an item that fits in no chunk fails the packing rather than being left out or looping forever
        assertThrows(UnsupportedOperationException::class.java) { listOf("bb", "x".repeat(20)).mapToChunks({ it.length }, 10, 2) }
        assertTrue(LongChunkedValue("", 0, 0).isLast)
    }

    @Test fun loginStatesOnTheWireAndWhichAreActive() {
        val ready = commandJson.decodeFromString(LoginState.serializer(), """{"type":"challenge_ready","verificationUriComplete":"https://login.example/activate?user_code=AB"}""")
        assertEquals(LoginState.ChallengeReady("https://login.example/activate?user_code=AB"), ready)
        assertEquals(LoginState.TimedOut, commandJson.decodeFromString(LoginState.serializer(), """{"type":"timed_out"}"""))
        assertTrue(ready.isActive && LoginState.InProgress.isActive && LoginState.AwaitingCompanionConfirm("Arc3").isActive)
        assertFalse(LoginState.Idle.isActive || LoginState.TimedOut.isActive || LoginState.Failed(FailReason.Unknown).isActive || LoginState.Success(null, null).isActive)
    }
}
