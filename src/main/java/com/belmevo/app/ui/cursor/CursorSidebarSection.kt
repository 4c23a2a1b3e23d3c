/*
 * Holds one sidebar section: an id, a title and its session rows.
 */
package com.belmevo.app.ui.cursor

data class CursorSidebarSection(
    val id: String,
    val title: String,
    val rows: List<CursorSession>,
)
