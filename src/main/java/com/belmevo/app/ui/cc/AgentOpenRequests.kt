/*
 * Holds at most one pending open request per canonical engine, each in a StateFlow slot, and
 * filters reads and consumption by the account that currentAccount returns at call time. Callers
 * post with request or requestSnapshot, observe with flow, read with current, and remove with
 * consume. consume clears a slot only if it still holds that exact request. Unknown engine names
 * throw IllegalArgumentException from every per-engine call.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.cursor.CursorSession
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Pending "open this agent session" requests, one slot per canonical engine,
 * scoped to the account that made them.
 */
class AgentOpenRequests(private val currentAccount: () -> SubscriptionAccount) {
  /**
   * The random id makes two requests with the same key unequal, so compareAndSet in consume clears
   * only the instance it was given.
   */
  data class Request(
    val engine: String,
    val key: String,
    val owner: SubscriptionAccount,
    val id: UUID = UUID.randomUUID(),
    val snapshot: Snapshot? = null,
  )

  sealed interface Snapshot {
    val key: String

    data class CC(val session: CCSession) : Snapshot {
      override val key: String get() = session.key
    }
    data class Cursor(val session: CursorSession) : Snapshot {
      override val key: String get() = session.id
    }
    data class Grok(val session: QuanemexCloudAPI.GrokSession) : Snapshot {
      override val key: String get() = session.key
    }
  }

  /**
   * Aliases resolve through canonical, so "claudecode" and "cc" share one slot.
   */
  private val flows = listOf("cc", "codex", "cursor", "grokbuild", "computer")
    .associateWith { MutableStateFlow<Request?>(null) }

  private fun canonical(engine: String): String = when (engine) {
    "claudecode" -> "cc"
    "grok" -> "grokbuild"
    else -> engine
  }

  private fun mutable(engine: String): MutableStateFlow<Request?> =
    flows[canonical(engine)] ?: throw IllegalArgumentException("unsupported_agent_engine")

  fun flow(engine: String): StateFlow<Request?> = mutable(engine).asStateFlow()

  fun request(engine: String, key: String?) {
    val account = currentAccount()
    // A null or blank key, or an account with a null userId, clears the slot instead of posting.
    mutable(engine).value =
      if (!key.isNullOrBlank() && account.userId != null)
        Request(canonical(engine), key, account)
      else null
  }

  /** Requests opening from a session snapshot. Only accepted when the snapshot
   * kind fits the engine and the owner is the current signed-in account. */
  fun requestSnapshot(engine: String, snapshot: Snapshot, owner: SubscriptionAccount): Boolean {
    val canonical = canonical(engine)
    // A CC snapshot fits "cc" or "codex". A Cursor snapshot with engine "cc" fails and leaves the
    // slot unchanged.
    val matches = when (snapshot) {
      is Snapshot.CC -> canonical in setOf("cc", "codex")
      is Snapshot.Cursor -> canonical == "cursor"
      is Snapshot.Grok -> canonical == "grokbuild"
    }
    if (!matches || snapshot.key.isBlank() || owner.userId == null || owner != currentAccount()) return false
    mutable(canonical).value = Request(canonical, snapshot.key, owner, snapshot = snapshot)
    return true
  }

  /**
   * A request from another account reads as null here but stays in its slot.
   */
  fun current(engine: String): Request? =
    mutable(engine).value?.takeIf { it.owner == currentAccount() }

  fun consume(request: Request): Boolean =
    request.owner == currentAccount() && mutable(request.engine).compareAndSet(request, null)

  /** Drops every pending request. */
  fun clear() { flows.values.forEach { it.value = null } }
}
