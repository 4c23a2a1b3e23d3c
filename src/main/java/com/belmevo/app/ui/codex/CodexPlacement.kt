/*
 * Ties an entity id to an order key and a placement string.
 */
package com.belmevo.app.ui.codex

data class CodexPlacement(
    val entityId: String,
    val orderKey: String,
    val placement: String,
)
