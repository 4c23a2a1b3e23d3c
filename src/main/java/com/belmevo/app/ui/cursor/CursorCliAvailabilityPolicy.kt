/*
 * Decides whether the selected desktop runtime blocks sending, and for which reason. resolve
 * returns a block only when the transport is connected and ACP is reported as not ready. showsLine
 * then hides the line for desktop-app threads that have a continuation.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONObject

object CursorCliAvailabilityPolicy {
  fun resolve(payload: JSONObject): CursorCliBlock? {
    val selected = payload.optJSONObject("selectedRuntime") ?: payload.optJSONObject("selected") ?: return null
    if (selected.nullableBoolean("transportConnected") != true) return null
    if (selected.nullableBoolean("acpReady") != false) return null
    // A present, non-null reliableFlowVersion below 1 (for example 0) means no block. An absent
    // version does not prevent one.
    if (selected.has("reliableFlowVersion") && !selected.isNull("reliableFlowVersion") && selected.optInt("reliableFlowVersion", 0) < 1) {
      return null
    }
    return if (selected.nullableString("acpAuthState") == "login_required") {
      CursorCliBlock.SIGNED_OUT
    } else {
      CursorCliBlock.RECOVERING
    }
  }

  fun showsLine(block: CursorCliBlock?, isDesktopAppThread: Boolean, hasContinuation: Boolean): Boolean =
    block != null && (!isDesktopAppThread || !hasContinuation)
}
