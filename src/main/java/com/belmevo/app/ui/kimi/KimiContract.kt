/*
 * Derives UI display decisions from managed-agent rows and configuration.
 */
package com.belmevo.app.ui.kimi

import org.json.JSONObject

/**
 * Tool rows marked running or in_progress get an empty detail.
 */
internal fun kimiRowsAwaitingApproval(rows: List<KimiPaperRow>): List<KimiPaperRow> = rows.map { row ->
    if (row.role == "tool" && row.detail in setOf("running", "in_progress")) row.copy(detail = "") else row
}

/**
 * A missing capabilities object or cancel key yields false.
 */
fun showManagedAgentStopGuidance(configuration: JSONObject, observing: Boolean, running: Boolean): Boolean =
    observing && running && configuration.optJSONObject("capabilities")?.opt("cancel") == false
