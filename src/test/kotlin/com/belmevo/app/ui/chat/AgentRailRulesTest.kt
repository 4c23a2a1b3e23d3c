/*
 * Pins, case by case, the pure decisions behind the Mac agent rail: which computer counts as
 * chosen, whether a local pick is pushed, confirmed, abandoned or adopted against the cloud, what
 * target goes on the wire, and how agent display settings order rows, survive a JSON round trip
 * and refuse bad input. Each test calls the policy objects directly with literal inputs, so no
 * state passes between tests.
 */
package com.belmevo.app.ui.chat

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Rules the Mac agent rail and the agent display settings rest on. */
class AgentRailRulesTest {
    @Test
    fun computerChoiceResolvesFromSavedAndLoadedComputers() {
        // A saved id stands while the computer list has not loaded, even though the list given is
        // empty.
        assertEquals(AgentRailComputerPhase.Chosen("a"), AgentRailComputerPolicy.resolve("a", emptyList(), computersLoaded = false))
        assertEquals(AgentRailComputerPhase.Chosen("b"), AgentRailComputerPolicy.resolve(null, listOf("b"), computersLoaded = true))
        // Once the list has loaded, a saved id missing from it asks for a new choice rather than
        // falling back to the one computer present.
        assertEquals(AgentRailComputerPhase.NeedsChoice, AgentRailComputerPolicy.resolve("gone", listOf("b"), computersLoaded = true))
        // A loaded but empty list gives None, whatever id was saved.
        assertEquals(AgentRailComputerPhase.None, AgentRailComputerPolicy.resolve("a", emptyList(), computersLoaded = true))
    }

    @Test
    fun cloudSelectionSyncPushesAdoptsOrAbandons() {
        // A local pick a that differs from the cloud's b, with no revisions given, is pushed.
        assertEquals(AgentRailCloudSync.Push("a"), AgentRailComputerPolicy.cloudSyncAction("a", "b", null, listOf("a", "b")))
        assertEquals(AgentRailCloudSync.Confirmed, AgentRailComputerPolicy.cloudSyncAction("a", "a", null, listOf("a")))
        // Same ids as the first push, but the cloud revision 5 has moved past the pending base 3,
        // so the local pick yields to the cloud's b.
        assertEquals(AgentRailCloudSync.Abandon("b"), AgentRailComputerPolicy.cloudSyncAction("a", "b", null, listOf("a", "b"), pendingBaseRevision = 3, cloudRevision = 5))
        // With no pending pick, a cloud value differing from the third argument is adopted; with
        // no cloud value either, the third argument a is pushed.
        assertEquals(AgentRailCloudSync.Adopt("b"), AgentRailComputerPolicy.cloudSyncAction(null, "b", "a", listOf("a", "b")))
        assertEquals(AgentRailCloudSync.Push("a"), AgentRailComputerPolicy.cloudSyncAction(null, null, "a", listOf("a")))
    }

    @Test
    fun sendTargetListsExtraComputersAfterTheChosenOne() {
        val target = AgentRailComputerPolicy.wireTarget(AgentRailComputerPhase.Chosen("a"), listOf("a", "b"))
        assertEquals(2, target["version"])
        // The chosen computer comes first, the other listed one after it.
        assertEquals(listOf("a", "b"), target["deviceIds"])
        assertEquals("unselected", AgentRailComputerPolicy.wireTarget(AgentRailComputerPhase.Pending)["state"])
    }

    @Test
    fun displaySettingsOrderByRemainingUsageAndRefuseUnknownHiddenIds() {
        val byRemaining = AgentDisplayConfiguration(order = listOf("claude", "codex"), sortMode = "remaining")
        // codex with 80 left sorts before claude with 10, and grok with no value goes last.
        assertEquals(listOf("codex", "claude", "grok"), byRemaining.ordered(listOf("claude", "codex", "grok"), mapOf("claude" to 10, "codex" to 80, "grok" to null)))
        val decoded = AgentDisplayConfiguration.decode(byRemaining.toJson())
        assertEquals(byRemaining, decoded)
        try {
            AgentDisplayConfiguration.decode(byRemaining.copy(hidden = listOf("cursor")).toJson())
            fail("a hidden id outside the order must be refused")
        } catch (_: IllegalArgumentException) {
        }
        // A configuration built without setting showUsage writes it as true.
        assertTrue(JSONObject(byRemaining.toJson().toString()).getBoolean("showUsage"))
    }
}
