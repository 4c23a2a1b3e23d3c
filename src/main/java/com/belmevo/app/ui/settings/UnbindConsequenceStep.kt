package com.belmevo.app.ui.settings

import androidx.compose.ui.graphics.Color

/**
 * One step of the unbind ceremony: a header, an optional sub line, its items,
 * and the dot colour, drawn hollow or filled.
 */
internal data class UnbindConsequenceStep(
    val header: String,
    val sub: String?,
    val items: List<String>,
    val dot: Color,
    val hollow: Boolean,
)
