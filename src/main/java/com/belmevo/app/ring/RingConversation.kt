/*
 * Names a conversation route by mode, session and source, checks that it is usable, and turns it
 * into JSON or reads it back.
 */
package com.belmevo.app.ring

import org.json.JSONArray
import org.json.JSONObject

data class RingConversation(val mode: String, val session: String, val source: String) {
  val valid: Boolean get() = session.isNotBlank() && session != "new" && !session.startsWith("draft:") &&
    (mode in setOf("cloud", "myopenclaw", "myhermes") || source.isNotBlank())
  /**
   * RingProtocol.crc32 runs over the JSON array [mode, source, session], and a result of 0 is
   * mapped to 1, so the token is never zero.
   */
  val token: Long get() = RingProtocol.crc32(JSONArray(listOf(mode, source, session)).toString().toByteArray()).let { if (it == 0L) 1L else it }
  fun json(): JSONObject = JSONObject().put("mode", mode).put("session", session).put("source", source)
  companion object { fun decode(json: JSONObject) = RingConversation(json.getString("mode"), json.getString("session"), json.getString("source")) }
}
