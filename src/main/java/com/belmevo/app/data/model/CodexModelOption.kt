/*
 * Pairs a model selection with its display label, tier names and an optional description.
 */
package com.belmevo.app.data.model

data class CodexModelOption(
    val selection: CodexModelSelection,
    val label: String,
    val tiers: List<String>,
    val desc: String? = null,
)
