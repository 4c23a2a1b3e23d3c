/*
 * Holds one artifact's id, path and kind, with optional content and title.
 */
package com.belmevo.app.ui.cursor

data class CursorArtifact(
    val id: String,
    val path: String,
    val kind: String,
    val content: String? = null,
    val title: String? = null
)
