/*
 * Immutable node value compared field by field; only the first four fields have no defaults.
 */
package com.belmevo.app.ui.codex

data class SemanticNode(
    val type: String,
    val key: String,
    val orderKey: String,
    val placement: String,
    val text: String? = null,
    val status: String? = null,
    val animating: Boolean = false,
    val enabledActions: List<String> = emptyList(),
    val scrollAnchor: String? = null,
    val expanded: Boolean? = null
)
