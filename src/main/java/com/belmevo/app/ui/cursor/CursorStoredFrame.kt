package com.belmevo.app.ui.cursor

import org.json.JSONObject

/** The raw contract frame plus its durable store sequence. */
data class CursorStoredFrame(
  val sequence: Long,
  val frame: JSONObject,
)
