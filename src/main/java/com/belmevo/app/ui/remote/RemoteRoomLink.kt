package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The warm signalling room of the current account: one routed websocket kept open while remote
 * screens are shown, so a new session can be bound to it at creation instead of opening its own.
 * A session reserves the room's single lease before it is created and takes it once created.
 */
@Singleton
class RemoteRoomLink @Inject constructor(
    internal val api: RemoteControlApi,
    accounts: AccountSubscriptionStore,
) {
    internal val lock = Any()
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal var owner: SubscriptionAccount? = null
    internal var epoch = 0L
    internal var socket: RemoteSignalSocket? = null
    internal var room: RemoteSignalRoom? = null
    internal var roomId: String? = null
    private var connecting: Job? = null
    private val reservations = mutableMapOf<String, Reservation>()

    private class Reservation(val attemptId: String, val lease: RemoteSignalSocket, var sessionId: String? = null)

    init {
        scope.launch { AccountMapFlow(accounts.state).collect(AccountCollector(this@RemoteRoomLink)) }
    }

    /**
     * Opens the room for [account] unless it is open already; returns once the attempt ended. A
     * failed attempt leaves the link closed, to be tried again on the next call.
     */
    suspend fun ensureConnected(account: SubscriptionAccount) {
        val stale: List<RemoteSignalSocket?>
        val job = synchronized(lock) {
            if (!api.isCurrent(account)) return
            if (owner == account && room?.isConnected == true) return
            val running = connecting?.takeIf { owner == account && it.isActive }
            if (running != null) {
                stale = emptyList()
                running
            } else {
                stale = detachLocked()
                owner = account
                val ticket = epoch
                scope.launch {
                    try {
                        warmAttempt(account, ticket)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        val left = synchronized(lock) { if (epoch == ticket) detachLocked() else emptyList() }
                        left.forEach { it?.close() }
                    }
                }.also { connecting = it }
            }
        }
        stale.forEach { it?.close() }
        job.join()
    }

    /** Closes the room and forgets its owner (sign-out, account switch). */
    fun disconnect() {
        val stale = synchronized(lock) {
            owner = null
            connecting?.cancel()
            connecting = null
            detachLocked()
        }
        stale.forEach { it?.close() }
    }

    /**
     * Leases the room for a session being created with [requestId]; the room's id goes into the
     * create request. Null when no ready room of [owner] is there.
     */
    fun reserveForCreation(owner: SubscriptionAccount, requestId: String, attemptId: String): String? =
        synchronized(lock) {
            if (this.owner != owner || !api.isCurrent(owner)) return null
            val id = roomId ?: return null
            val lease = room?.acquire(requestId) ?: return null
            reservations[requestId] = Reservation(attemptId, lease)
            id
        }

    fun finishReservation(owner: SubscriptionAccount, requestId: String, attemptId: String, sessionId: String) {
        synchronized(lock) {
            if (this.owner != owner) return
            reservations[requestId]?.takeIf { it.attemptId == attemptId }?.sessionId = sessionId
        }
    }

    fun cancelReservation(owner: SubscriptionAccount, requestId: String, attemptId: String) {
        val lease = synchronized(lock) {
            val reservation = reservations[requestId]?.takeIf { it.attemptId == attemptId } ?: return
            reservations.remove(requestId)
            reservation.lease
        }
        lease.close()
    }

    /** Hands the lease of the created session [sessionId] to its signalling, once. */
    fun takeReadySocket(owner: SubscriptionAccount, sessionId: String): RemoteSignalSocket? = synchronized(lock) {
        if (this.owner != owner || room?.isConnected != true) return null
        val key = reservations.entries.firstOrNull { it.value.sessionId == sessionId }?.key ?: return null
        reservations.remove(key)?.lease
    }

    /** Drops room, socket and leases; the caller closes what is returned outside the lock. */
    private fun detachLocked(): List<RemoteSignalSocket?> {
        epoch += 1
        val stale = reservations.values.map { it.lease } + listOf(socket)
        reservations.clear()
        room?.close()
        room = null
        roomId = null
        socket = null
        return stale
    }
}
