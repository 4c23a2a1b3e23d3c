package com.belmevo.app.ui.cursor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Only when onSend succeeds do we clear the sending session's draft and remove
 * the exact pending files that were sent.
 */
internal suspend fun sendPendingAttachments(
  onSend: suspend (String, List<String>) -> Boolean,
  prompt: String,
  pending: List<String>,
  drafts: SnapshotStateMap<List<String>, String>,
  sendingKey: List<String>,
  attachments: MutableState<List<String>>
) {
  // On failure nothing changes, so draft and files stay for a retry; files added during the send
  // survive the filter.
  if (onSend(prompt, pending)) {
    drafts.remove(sendingKey)
    attachments.value = attachments.value.filterNot { it in pending }
  }
}
