package com.belmevo.app.ui.codex

/**
 * Versioned entity with a placement, optional turn and parent/child links,
 * and loosely typed public fields.
 */
data class CodexEntity(
    val id: String,
    val kind: String,
    val version: String,
    val turnId: String? = null,
    val placement: String,
    val publicFields: Map<String, Any?>,
    val parentId: String? = null,
    val childId: String? = null,
)
