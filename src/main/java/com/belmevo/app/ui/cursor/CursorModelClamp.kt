/*
 * Effort and fast settings after clamp has fitted them to a family.
 */
package com.belmevo.app.ui.cursor

data class CursorModelClamp(
    val effort: String?,
    val fast: Boolean,
)
