package com.belmevo.app.ui.cursor

import com.belmevo.app.ui.cc.AgentSendFailurePolicy

/**
 * Composer/session 草稿归属的纯规则：切换/删除 session 时要防止
 * 把别人正在发送的输入框内容、或别人的草稿，误存到当前 session。
 */
object CursorComposerDraftPolicy {

  data class Snapshot(val visible: String, val stored: Map<String, String>)

  /**
   * Switching away: park the current visible composer text in
   * the `from` session's slot (never touching the `to` slot), and show
   * `to`'s stored draft (or empty).
   */
  fun afterSelect(
    fromId: String,
    toId: String,
    visibleDraft: String,
    stored: Map<String, String>
  ): Snapshot {
    /**
     * Works on a copy, so the caller's map is never changed; the new map goes back in the
     * Snapshot.
     */
    val next = stored.toMutableMap()
    /**
     * Same-session select writes nothing, so the shown text comes from that session's stored slot.
     */
    if (fromId != toId) next[fromId] = visibleDraft
    /**
     * A session with no stored draft shows an empty composer, not null.
     */
    return Snapshot(visible = next[toId].orEmpty(), stored = next)
  }

  /**
   * Send failed: when the sending session is the selected one, [failedText] goes back into the
   * visible composer (its slot is overwritten by the next switch away); otherwise it is merged
   * into the sending session's slot and the visible composer is unchanged.
   */
  fun afterFailedSend(
    selectedSessionId: String,
    sendingSessionId: String,
    failedText: String,
    visibleDraft: String,
    stored: Map<String, String>
  ): Snapshot {
    val next = stored.toMutableMap()
    if (selectedSessionId == sendingSessionId) {
      return Snapshot(visible = AgentSendFailurePolicy.composerAfterDelete(failedText, visibleDraft), stored = next)
    }
    // Merged with what was already parked for the sending session, with a missing slot counting as empty.
    next[sendingSessionId] = AgentSendFailurePolicy.composerAfterDelete(failedText, stored[sendingSessionId].orEmpty())
    return Snapshot(visible = visibleDraft, stored = next)
  }

  /**
   * When the sending session is the selected one, the result goes into the visible
   * composer and its stored slot is cleared; otherwise it is merged into the sending
   * session's stored draft and the visible composer is left alone.
   */
  fun afterDelete(
    selectedSessionId: String,
    sendingSessionId: String,
    failedText: String,
    visibleDraft: String,
    stored: Map<String, String>
  ): Snapshot {
    val next = stored.toMutableMap()
    if (selectedSessionId == sendingSessionId) {
      // The slot is set to "" rather than removed, so the key stays in the map.
      next[sendingSessionId] = ""
      return Snapshot(
        visible = AgentSendFailurePolicy.composerAfterDelete(failedText, visibleDraft),
        stored = next
      )
    }
    // Another session sent: merge into its stored draft, with a missing slot counting as empty.
    next[sendingSessionId] =
      AgentSendFailurePolicy.composerAfterDelete(failedText, stored[sendingSessionId].orEmpty())
    return Snapshot(visible = visibleDraft, stored = next)
  }
}
