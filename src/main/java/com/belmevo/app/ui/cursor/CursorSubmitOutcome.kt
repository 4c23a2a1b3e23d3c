package com.belmevo.app.ui.cursor

import org.json.JSONObject

object CursorSubmitOutcome {
  /**
   * Returns the receipt's failure code when the response reports an admission
   * rejection, or null when it does not.
   */
  fun admissionRejection(response: JSONObject): String? {
    if (!response.optBoolean("admissionRejected", false)) return null
    return response.optJSONObject("receipt")
      ?.let { stringOrNull(it, "failureCode") }
      ?: "cursor_not_sent"
  }

  fun afterFailure(
    pending: CursorPendingSend,
    failure: Throwable,
    now: Long,
  ): CursorPendingSend {
    if (CursorUnsentPolicy.provesNeverLeft(failure)) {
      return CursorUnsentPolicy.reset(pending, "cursor_waiting_for_network", now)
    }

    val message = failure.message.orEmpty()
    // The first listed code found in the message wins.
    val canonical = CursorUnsentPolicy.ADMISSION_REJECTIONS.firstOrNull { code ->
      // Only an HTTP 409 body naming an admission rejection code counts.
      message.startsWith("HTTP 409") && message.contains("\"$code\"")
    }
    if (canonical != null) {
      return CursorUnsentPolicy.reset(pending, canonical, now)
    }
    // A submitted send keeps its state unchanged; only unsubmitted sends get a local failure code.
    if (!pending.submitted) {
      return pending.copy(localFailure = CursorSendDeliveryPolicy.localFailureCode(failure))
    }
    return pending
  }
}
