/*
 * Immutable value pairing an objective string with an expectedUpdatedAt Double.
 */
package com.belmevo.app.ui.codex

data class CodexGoalEditDraft(val objective: String, val expectedUpdatedAt: Double)
