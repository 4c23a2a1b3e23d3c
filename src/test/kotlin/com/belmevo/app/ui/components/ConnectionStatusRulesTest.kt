/*
 * Pins two mode-picker rules: how a row's availability dot combines a fallback with the last
 * confirmed online answer, and which mode names count as available for a given server set and four
 * flags.
 */
package com.belmevo.app.ui.components

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the mode picker's availability dots rest on. */
class ConnectionStatusRulesTest {
    @Test
    fun modeRowDotUsesTheLastConfirmedAnswerUnlessSelected() {
        val view = AgentPresenceView(lastConfirmedOnline = mapOf("codex" to false, "grok" to true))
        assertFalse(view.available("codex", fallback = true, selected = false))
        // A selected row ignores the confirmed answer and shows the fallback, so grok reads false
        // below despite a confirmed true.
        assertTrue(view.available("codex", fallback = true, selected = true))
        assertFalse(view.available("grok", fallback = false, selected = true))
        // A mode with no confirmed answer falls back.
        assertTrue(view.available("claude", fallback = true, selected = false))
        // The own answer wins; without one the confirmed answer stands in.
        assertEquals(true, view.cloudAnswer("codex", true))
        assertEquals(false, view.cloudAnswer("codex", null))
    }

    @Test
    fun modeAvailabilityChecksServerNamesNotIds() {
        val server = setOf("fastclaw", "relay")
        // The set holds server names, and cloud and myopenclaw are available from it with every
        // flag false.
        assertTrue(ModePickerAvailabilityPolicy.isAvailable("cloud", server, false, false, false, false))
        assertTrue(ModePickerAvailabilityPolicy.isAvailable("myopenclaw", server, false, false, false, false))
        assertFalse(ModePickerAvailabilityPolicy.isAvailable("myhermes", server, true, true, true, true))
        assertTrue(ModePickerAvailabilityPolicy.isAvailable("grokbuild", emptySet(), false, false, true, false))
        assertFalse(ModePickerAvailabilityPolicy.isAvailable("unknown", server, true, true, true, true))
    }
}
