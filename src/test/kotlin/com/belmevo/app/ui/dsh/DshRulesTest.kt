/*
 * Checks the dsh package's pure rules. A receipt merge keeps a final state against a later one.
 * Retry delays stop after the sixth attempt. An admission reports a failure differently before and
 * after handoff. The viewport policy stops following new content while the user scrolls and
 * resumes when they settle near the end. A voice target decodes only for the account that encoded
 * it.
 */
package com.belmevo.app.ui.dsh

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DshRulesTest {
    @Test
    fun receiptsAreFinalOnceCompletedOrRejected() {
        assertEquals("completed", DshReceipt.merge("completed", "queued"))
        assertEquals("handedOff", DshReceipt.merge("handedOff", "dispatching"))
        // With no prior state, an unknown incoming state merges to "unconfirmed".
        assertEquals("unconfirmed", DshReceipt.merge(null, "bogus"))
        assertTrue(DshRecoveryPolicy.needsReconciliation("handedOff"))
        assertEquals(60_000L, DshRecoveryPolicy.retryDelay(6))
        assertNull(DshRecoveryPolicy.retryDelay(7))
        val admission = DshMutationAdmission("op")
        assertEquals("rejected", admission.failureState(false))
        // Before handoff() a failure reads "rejected"; afterwards the same failure reads
        // "unconfirmed".
        admission.handoff()
        assertEquals("unconfirmed", admission.failureState(false))
    }

    @Test
    fun viewportFollowsTheEndUntilTheUserReadsAndResumesNearTheEnd() {
        val policy = DshViewportPolicy()
        val first = policy.content(listOf("a", "b"))
        assertTrue(first is DshViewportMove.Latest && policy.owns(first))
        policy.didMove(first!!)
        policy.beginUserScroll()
        assertFalse(policy.owns(first))
        // While a user scroll is under way, new content yields no move.
        assertNull(policy.content(listOf("a", "b", "c")))
        policy.observed(DshReadAnchor("b", 10))
        policy.settleUserScroll(false)
        assertFalse(policy.followLatest)
        assertEquals(DshReadPosition(false, DshReadAnchor("b", 10)), policy.checkpoint())
        policy.settleUserScroll(true)
        assertTrue(policy.tailGrowth() != null)
        // The checkpoint must survive a JSON round trip unchanged.
        assertEquals(policy.checkpoint(), DshReadPosition.fromJson(policy.checkpoint().toJson()))
    }

    @Test
    fun voiceTargetsCarryTheDraftScopeOfOneAccount() {
        val scope = DshDraftScope("u1", "d1", "o1", "s1")
        assertEquals(scope, DshVoiceTarget.decode(DshVoiceTarget.encode(scope), "u1"))
        // A target encoded for "u1" and decoded for "u2" gives null, as does a scope without a
        // session.
        assertNull(DshVoiceTarget.decode(DshVoiceTarget.encode(scope), "u2"))
        assertNull(DshVoiceTarget.decode(DshVoiceTarget.encode(scope.copy(session = null)), "u1"))
        // Validating an empty object against a schema that requires "n" returns a non-null result.
        assertTrue(DshSchema.validate(JSONObject().put("type", "object").put("required", org.json.JSONArray().put("n")), JSONObject()) != null)
    }
}
