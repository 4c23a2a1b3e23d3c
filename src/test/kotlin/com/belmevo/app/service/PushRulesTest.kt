package com.belmevo.app.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules PN1 rests on: push routes to a conversation and back, withdraw ids, visibility. */
class PushRulesTest {
    @Test
    fun aPushRouteNamesExactlyOneConversation() {
        val route = PushSessionPolicy.route(null, "ClaudeCode", " s 1 ", "u1", sourceDeviceId = "mac")!!
        assertEquals(PushSessionPolicy.Target("cc", "s 1", "u1", "mac"), PushSessionPolicy.parse(route))
        // A computer source without its device, a placeholder session or no account never routes.
        assertNull(PushSessionPolicy.route(null, "cc", "s1", "u1"))
        assertNull(PushSessionPolicy.route(null, "relay", "new", "u1"))
        assertNull(PushSessionPolicy.route(null, "relay", "s1", " "))
        val pi = PushSessionPolicy.route(null, "pi", "p1", "u1", "mac", runtimeKind = "tui-extension", piOwnerEpoch = "e7")!!
        val target = PushSessionPolicy.parse(pi)!!
        assertEquals("e7", target.piOwnerEpoch)
        // The visible session's own route is rebuilt the same way the selection report builds it.
        assertEquals(pi, PushSessionPolicy.route(null, target.source, target.sessionId, target.accountId, target.sourceDeviceId, target.runtimeKind, target.kapOwner()?.toString(), target.piOwnerEpoch.ifBlank { null }))
        assertTrue(PushSessionPolicy.sameVisiblePaper(target, PushSessionPolicy.parse(pi)))
    }

    @Test
    fun withdrawTakesOnlyWellFormedIdsOfTheAccount() {
        val digest = "a".repeat(64)
        assertEquals(listOf(digest, "security:se_1"), PushWithdrawPolicy.eventIds("$digest,bad,security:se_1"))
        val shown = listOf(
            PushWithdrawPolicy.Delivered("r|$digest", 0, "U1", digest, null),
            PushWithdrawPolicy.Delivered("r|se_1", 0, "u1", "se_1", null),
            PushWithdrawPolicy.Delivered("x", 0, "u2", digest, null),
        )
        assertEquals(2, PushWithdrawPolicy.matches(shown, listOf(digest, "security:se_1"), "u1").size)
        assertEquals("event:u1|e%7C1", PushEventPolicy.route("u1", "e|1"))
        assertEquals("u1" to "e|1", PushEventPolicy.parse("event:u1|e%7C1"))
    }
}
