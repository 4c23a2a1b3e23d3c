/*
 * Holds one selectable choice: an id, a display label and an optional description.
 */
package com.belmevo.app.ui.cursor

data class CursorControlOption(
    val id: String,
    val label: String,
    val description: String? = null,
)
