/*
 * Tracks a single voice take: begin saves the prior draft and creates a random owner, project
 * applies new drafts only for that owner and identity, and cancel may restore the saved draft;
 * begin and cancel both reset state.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.voice.StreamingVoiceOwner
import java.util.UUID

internal class ManagedAgentVoiceTake(
  private val engine: String,
) {
  private var identity: String? = null
  private var owner: StreamingVoiceOwner? = null
  private var base = ""
  private var last = ""

  fun begin(identity: String, account: String, sessionKey: String, draft: String): StreamingVoiceOwner? {
    clear()
    // A blank field or the "new" session key starts no take and leaves the state cleared.
    if (identity.isBlank() || account.isBlank() || sessionKey.isBlank() || sessionKey == "new") return null

    this.identity = identity
    base = draft
    last = draft
    owner = StreamingVoiceOwner(engine, sessionKey, account, UUID.randomUUID().toString())
    return owner
  }

  fun owns(identity: String, observedOwner: StreamingVoiceOwner): Boolean = this.identity == identity && owner == observedOwner

  fun project(
    identity: String,
    observedOwner: StreamingVoiceOwner,
    currentDraft: String,
    nextDraft: String,
    mutationPending: Boolean = false,
  ): String? {
    // A pending mutation or any edit since the last projection, where the current draft differs
    // from last, rejects the update, so dictation never overwrites typed text.
    if (mutationPending || !owns(identity, observedOwner) || currentDraft != last) return null
    last = nextDraft
    return nextDraft
  }

  // Returns the draft from before the take only while this take is still active
  // for the identity and the draft is unchanged since the last projection.
  fun cancel(identity: String, currentDraft: String): String? {
    val restored = if (this.identity != identity || owner == null || currentDraft != last) null else base
    clear()
    return restored
  }

  fun clear() {
    identity = null
    owner = null
    base = ""
    last = ""
  }
}
