/*
 * Pins the pure rules behind the task screens: building a task's URL path, decoding task rows,
 * resolving a task's state, the console capsule's text and the placement of the quick-console
 * launcher. Every call is a static policy or a state getter, so no server or Android runtime is
 * involved. The capsule text depends on L10n, which is set to English before it is read.
 */
package com.belmevo.app.ui.nextingtasks

import com.belmevo.app.util.L10n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules T1 rests on: task paths and rows, states, the console capsule and the launcher. */
class TasksRulesTest {
    /**
     * The row is disabled, its last run timed out, and its originSessionKey is set as it is.
     */
    private val row = """{"id":"t/1","name":"n","instructions":"i","enabled":false,"schedule":{"kind":"at","value":"2020-01-01T00:00:00Z"},"lastRunAt":"2020-01-01T00:00:01Z","lastRunStatus":"timeout","originSessionKey":""}"""

    @Test
    fun tasksDecodeStrictlyAndResolveTheirState() {
        // The slash and the two UTF-8 bytes of é are percent-encoded, so an id stays one path
        // segment.
        assertEquals("/api/v1/quanemex-ai/tasks/t%2F1%C3%A9", QuanemexTaskAPI.itemPath("t/1é"))
        val task = QuanemexTaskAPI.decodeList("""{"tasks":[$row]}""").single()
        // A last run that timed out is expected to resolve as "failed", even though the task is
        // disabled.
        assertEquals("failed", task.resolvedState)
        assertNull(task.conversationKey)
        // The test expects no toggle action to be offered for this row.
        assertNull(QuanemexTaskCardPolicy.toggleAction(task))
        // Decoding is all-or-nothing: one element with a numeric id and no other fields fails the
        // whole list, and nothing is skipped.
        assertTrue(runCatching { QuanemexTaskAPI.decodeList("""{"tasks":[$row, {"id":1}]}""") }.isFailure)
    }

    @Test
    fun theCapsuleAndTheLauncherFollowTheirBands() {
        L10n.setLanguage("en")
        // A running count of 120 is capped at "99+", and the "partial" observation prefixes the
        // text with "Known:".
        assertEquals("Known: 99+ running · 2 pending", ConsoleInboxState(loaded = true, running = 120, pending = 2, observation = "partial").capsule)
        // Before anything has loaded, the capsule shows a dash in place of counts.
        assertEquals("Tasks · —", ConsoleInboxState().capsule)
        // The inputs are expected to snap to Placement(true, 0.5).
        val placement = QuickConsolePlacementPolicy.snap(300.0, 350.0, 400.0, 100.0, 600.0)
        assertEquals(QuickConsolePlacementPolicy.Placement(true, 0.5), placement)
        // The expected x is 400 − 8 − 46 = 346 and the expected y is 327.
        assertEquals(400.0 - 8 - 46 to 327.0, QuickConsolePlacementPolicy.origin(placement, 400.0, 100.0, 600.0))
    }
}
