/*
 * Holds a Cursor task's id, title, status and optional detail text.
 */
package com.belmevo.app.ui.cursor

data class CursorTask(
  val id: String,
  val title: String,
  val status: String,
  val detail: String? = null,
)
