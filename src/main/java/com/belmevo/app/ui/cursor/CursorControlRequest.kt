/*
 * Immutable control prompt: an id, kind and title, an optional detail and session, plus lists of
 * options and questions.
 */
package com.belmevo.app.ui.cursor

data class CursorControlRequest(
    val id: String,
    val kind: String,
    val title: String,
    val detail: String? = null,
    val sessionId: String = "",
    val options: List<CursorControlOption> = emptyList(),
    val questions: List<CursorControlQuestion> = emptyList(),
)
