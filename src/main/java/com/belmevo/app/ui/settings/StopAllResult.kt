/*
 * Holds the outcome of a stop-all request and reads its per-device confirmations out of a JSON
 * response.
 */
package com.belmevo.app.ui.settings

import org.json.JSONObject

data class StopAllResult(val complete: Boolean, val confirmations: List<StopConfirmation>) {
  companion object {
    fun confirmations(response: JSONObject?): List<StopConfirmation> {
      // A null response or one without a confirmations array gives an empty list.
      val values = response?.optJSONArray("confirmations") ?: return emptyList()
      return buildList {
        for (index in 0 until values.length()) {
          // Entries that are not objects, or where text gives null for deviceId or state, are
          // skipped rather than failing the parse.
          val item = values.optJSONObject(index) ?: continue
          val deviceId = item.text("deviceId") ?: continue
          val state = item.text("state") ?: continue
          add(StopConfirmation(deviceId, state))
        }
      }
    }
  }
}
