package com.belmevo.app.ui.share

import com.belmevo.app.data.subscription.AccountSubscriptionStore

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * In-memory hand-off for an in-flight share: posted when a share lands and consumed by the target
 * session, which seeds the composer draft and clears it.
 *
 * [pending] is a single slot: the next share overwrites it. A handoff is only released to an engine of
 * the account that posted it and bound to exactly that engine's session.
 */
@Singleton
class ShareHandoffStore(
    private val currentUser: () -> String,
) {
    private val _pending = MutableStateFlow<ShareHandoff?>(null)
    val pending: StateFlow<ShareHandoff?> = _pending.asStateFlow()

    /** One-shot messages for the global host to toast; not replayed to late subscribers. */
    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * With no subscriber a notice is simply lost. If four undelivered notices are already
     * buffered, tryEmit returns false and the new one is dropped.
     */
    val notices: SharedFlow<String> = _notices.asSharedFlow()

    /**
     * The lambda reads the account on every call, so owns() compares against whoever is signed in
     * now, not at construction.
     */
    @Inject constructor(accounts: AccountSubscriptionStore) : this({ accounts.state.value.account.userId.orEmpty() })

    /** Whether the handoff has a user and that user is the currently signed-in account. */
    internal fun owns(h: ShareHandoff): Boolean = h.userId.isNotEmpty() && h.userId == currentUser()

    /** Post a staged share. Overwrites any prior un-consumed handoff (last-write-wins). */
    fun post(handoff: ShareHandoff) { _pending.value = handoff }

    /**
     * Record which session a routed share is bound to. No-op if there's no pending handoff, the account
     * changed, or a newer share already replaced it.
     */
    @Synchronized fun markRouted(id: String, engine: String, key: String) {
        // The id check stops routing from an older share being stamped onto a newer one that
        // overwrote the slot.
        _pending.value?.takeIf { it.id == id && owns(it) }?.let {
            _pending.compareAndSet(it, it.copy(routedEngine = engine, routedKey = key))
        }
    }

    /** Clear the pending share unconditionally. */
    fun clear() { _pending.value = null }

    /** Clear [pending] only if it still holds the handoff with this [id]; a newer share is left untouched. */
    fun drop(id: String) { _pending.value?.takeIf { it.id == id }?.let { _pending.compareAndSet(it, null) } }

    /** Emit a notice ([notices]) for the global host to toast. Never suspends. */
    fun notice(message: String) { _notices.tryEmit(message) }

    /**
     * Release the handoff only when it belongs to the live account and is bound to exactly this
     * [engine] and [sessionKey], then clear [pending]. Check-then-clear runs under one lock so two engines
     * can't both adopt it.
     */
    @Synchronized fun claim(engine: String, sessionKey: String): ShareHandoff? {
        val h = _pending.value ?: return null
        // Engine and key are non-null here, so a handoff not yet passed through markRouted never
        // matches and cannot be claimed. An empty userId never matches either.
        return if (owns(h) && h.routedEngine == engine && h.routedKey == sessionKey) {
            _pending.value = null
            h
        } else {
            null
        }
    }

    /** Whether a handoff of the live account bound to exactly this session is pending. */
    fun waitingFor(engine: String, sessionKey: String): Flow<Boolean> =
        _pending
            .map { it != null && owns(it) && it.routedEngine == engine && it.routedKey == sessionKey }
            .distinctUntilChanged()

    /**
     * Re-point a routed handoff [from] one session [to] another: rewrites [ShareHandoff.routedKey] only
     * when engine, key and user still match and [to] isn't blank, under the same lock as [claim] and
     * [abandon]. Returns whether it re-pointed.
     */
    @Synchronized fun rekey(engine: String, from: String, to: String): Boolean {
        val h = _pending.value ?: return false
        // A blank target is refused and the handoff stays bound to [from].
        if (!owns(h) || h.routedEngine != engine || h.routedKey != from || to.isBlank()) return false
        // The id is kept, so drop(id) from the original poster still clears the re-pointed
        // handoff.
        _pending.value = h.copy(routedKey = to)
        return true
    }

    /**
     * Drop a pending share bound to [sessionKey] of [engine] for the live account. Returns whether
     * something was cleared.
     */
    @Synchronized fun abandon(engine: String, sessionKey: String): Boolean {
        val h = _pending.value ?: return false
        // This is the same match as claim, and both hold the lock, so at most one of them succeeds
        // for a given handoff.
        if (owns(h) && h.routedEngine == engine && h.routedKey == sessionKey) {
            _pending.value = null
            return true
        }
        return false
    }
}
