/*
 * Tracks one voice dictation over the composer draft. begin clears earlier state, records the
 * target and starting draft, and issues a fresh owner with a random id. project writes dictated
 * text only while that target and owner still hold and the draft is unchanged since the last
 * write. cancel returns the starting draft for rollback under the same checks, then clears.
 */
package com.belmevo.app.ui.dsh

import com.belmevo.app.voice.StreamingVoiceOwner
import java.util.UUID

class DshComposerVoiceDraft {
  private var identity: DshCommandIdentity? = null
  private var owner: StreamingVoiceOwner? = null
  private var base = ""
  /**
   * Draft text as last written here; a different current draft means the user edited it, which
   * stops projection and rollback.
   */
  private var last = ""

  // Refuses targets with blank fields or the placeholder "new" session.
  fun begin(
    target: DshCommandIdentity,
    draft: String,
  ): StreamingVoiceOwner? {
    clear()
    if (listOf(target.account, target.device, target.ownerEpoch, target.session).any(String::isBlank)) {
      return null
    }
    if (target.session == "new") return null
    identity = target
    base = draft
    last = draft
    val scope = DshDraftScope(
      target.account,
      target.device,
      target.ownerEpoch,
      target.session,
    )
    return StreamingVoiceOwner(
      "dsh",
      DshVoiceTarget.encode(scope),
      target.account,
      UUID.randomUUID().toString(),
    ).also { owner = it }
  }

  fun owns(target: DshCommandIdentity, observedOwner: StreamingVoiceOwner): Boolean =
    identity == target && owner == observedOwner

  fun project(
    target: DshCommandIdentity,
    observedOwner: StreamingVoiceOwner,
    currentDraft: String,
    nextDraft: String,
    mutationPending: Boolean = false,
  ): String? {
    if (mutationPending || !owns(target, observedOwner) || currentDraft != last) return null
    last = nextDraft
    return nextDraft
  }

  fun cancel(target: DshCommandIdentity, currentDraft: String): String? {
    val rollback = base.takeIf { identity == target && owner != null && currentDraft == last }
    clear()
    return rollback
  }

  fun clear() {
    identity = null
    owner = null
    base = ""
    last = ""
  }
}
