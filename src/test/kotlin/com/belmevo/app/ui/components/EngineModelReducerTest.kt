/*
 * Checks how the engine-model reducer merges a saved catalog with live observations:
 * applyModelInfo sets the configured model and catalog, applyModel records what a session was seen
 * running and takes the chip, and confirmsSwitch compares receipts.
 */
package com.belmevo.app.ui.components

import com.belmevo.app.data.model.EngineModelCurrent
import com.belmevo.app.data.model.EngineModelInfo
import com.belmevo.app.data.model.EngineModelOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The model-chip job: a catalog fills the configured model, a live observation wins the chip. */
class EngineModelReducerTest {
    private val catalog = listOf(
        EngineModelOption("claude-opus-4-7", null, "Opus 4.7", null, null),
        EngineModelOption("claude-sonnet-4-5", null, "Sonnet 4.5", null, null),
    )

    @Test
    fun liveObservationOutranksTheCatalogCurrentAndConfirmsASwitch() {
        // The observed id matches the catalog regardless of case, and the chip joins the catalog
        // name with the effort; the session keeps the raw string.
        val live = EngineModelReducer.applyModel(EngineModelState(availableModels = catalog), "CLAUDE-OPUS-4-7", "high", null, "s1", now = 5)
        assertEquals("Opus 4.7 high", live.currentModel)
        assertEquals("claude-opus-4-7", live.currentModelId)
        assertEquals("CLAUDE-OPUS-4-7", live.sessionModels["s1"]?.model)

        val info = EngineModelInfo(EngineModelCurrent("claude-sonnet-4-5", null, "fast"), catalog)
        val next = EngineModelReducer.applyModelInfo(live, info)
        assertEquals("Sonnet 4.5", next.configModel)
        assertEquals("claude-sonnet-4-5", next.configModelId)
        assertEquals("fast", next.configServiceTier)
        assertTrue(next.hasSavedCatalog)
        // Catalog info changes only the configured fields; the live chip stays.
        assertEquals("Opus 4.7 high", next.currentModel)

        assertTrue(EngineModelReducer.confirmsSwitch(next, "claude-opus-4-7", receiptBefore = 0))
        // A switch is confirmed only by a live receipt newer than the one passed in.
        assertFalse(EngineModelReducer.confirmsSwitch(next, "claude-opus-4-7", receiptBefore = next.liveReceipt))
    }

    @Test
    fun catalogCurrentFillsTheChipUntilSomethingLiveArrives() {
        val info = EngineModelInfo(EngineModelCurrent("cloud-haiku-4-5", "low", null), catalog)
        val state = EngineModelReducer.applyModelInfo(EngineModelState(), info)
        // An id absent from the catalog is labelled from itself: cloud-haiku-4-5 with effort low
        // becomes Haiku 4 5 low.
        assertEquals("Haiku 4 5 low", state.currentModel)
        assertEquals("cloud-haiku-4-5", state.currentModelId)
    }
}
