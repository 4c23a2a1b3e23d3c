package com.belmevo.app.data.model

/** One selectable row of a terminal-mode prompt menu. */
data class CCTermOption(
    val index: Int,
    val label: String,
    val selected: Boolean,
    val description: String? = null,
    val isOther: Boolean = false,
)
