/*
 * Decodes one JSON page of tool policies and rejects any response whose ok flag, row count or next
 * offset fails the checks.
 */
package com.belmevo.app.ui.connectedapps

import org.json.JSONException
import org.json.JSONObject

data class AppToolPolicyPage(
  val tools: List<AppToolPolicy>,
  val nextOffset: Int?,
) {
  companion object {
    @Throws(JSONException::class)
    fun decode(value: JSONObject, offset: Int): AppToolPolicyPage {
      val payload = value
      // A false ok flag throws IllegalStateException rather than JSONException.
      check(payload.getBoolean("ok")) { "Check failed." }
      val array = payload.getJSONArray("tools")
      val next = if (payload.isNull("nextOffset")) null else payload.getInt("nextOffset")
      // More than 50 rows throws IllegalArgumentException.
      require(array.length() <= 50)
      // The next offset must move forward and stay below 1000; for example, offset 40 allows 41
      // through 999.
      require(next == null || next in (offset + 1)..999)
      return AppToolPolicyPage(
        tools = (0 until array.length()).map { index ->
          val row = array.getJSONObject(index)
          AppToolPolicy(row.getString("name"), row.getString("digest"), row.getString("mode"))
        },
        nextOffset = next,
      )
    }
  }
}
