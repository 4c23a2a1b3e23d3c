/*
 * Groups a question's id and label with its list of selectable options.
 */
package com.belmevo.app.ui.cursor

data class CursorControlQuestion(
    val id: String,
    val label: String,
    val options: List<CursorControlOption>,
)
