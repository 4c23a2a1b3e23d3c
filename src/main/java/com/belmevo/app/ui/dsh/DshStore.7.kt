package com.belmevo.app.ui.dsh

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.remote.DshOperationException
import com.belmevo.app.data.subscription.SubscriptionAccount
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Singleton
class DshStore @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val scope: CoroutineScope,
    internal var account: SubscriptionAccount
) : DefaultLifecycleObserver {

    internal val mutable = MutableStateFlow(DshState())

    private val inFlight = mutableSetOf<String>()
    private var channel: String? = null
    private var setup: Setup? = null
    private var watch: Job? = null

    // Starts a new session, or loads the given one. The operation is journaled first so that
    // a rejected or interrupted open can be cleaned up afterwards.
    fun open(session: JSONObject?, cwd: String): Job {
        // Captured before launch so a change before the coroutine runs is caught.
        val expected = identity()
        return scope.launch {
        // A leftover setup that is not in flight is discarded with its journal entry before a new
        // open; one still in flight blocks the call.
        if (!current(expected) || !state.value.online || state.value.busy || cwd.isBlank()) return@launch; setup?.let { previous ->
            if (previous.id in inFlight) return@launch
            removeJournal(previous.id, expected.account)
            if (!current(expected)) return@launch
            setup = null
            mutable.update { it.copy(opening = false) }
        }; mutable.update { it.copy(busy = true) }
        val id = UUID.randomUUID().toString()
        val ticket = DshMutationAdmission(id)
        // The identity the cleanup checks against; replaced once the result is attached.
        var completed = expected
        try {
        if (!journal(id, if (session == null) "new" else "load", channel)) {
            throw IllegalStateException("dsh_storage_unavailable")
        }
        // Identity changed while journaling, so drop the fresh entry and stop without touching
        // state.
        if (!current(expected)) { removeJournal(id, expected.account); return@launch }
        setup = Setup(id, channel, expected.ownerEpoch, session == null)
        mutable.update { it.copy(opening = true) }; val payload = JSONObject().put("cwd", cwd)
            .put("operationId", id).apply { session?.let { put("nativeSessionId", it.getString("sessionId")) } }
        val response = flying(id) { openResult(session, payload, id, ticket) }
        // Attaching the result can change identity, so the journal removal and later checks use
        // the identity read afterwards.
        attachResult(response, session == null); completed = identity()
        removeJournal(id, completed.account)
        if (!current(completed)) return@launch
        if (session != null) restoreArchivedPaper(completed)
        if (!current(completed)) return@launch
        setup = null
        mutable.update { it.copy(opening = false) }
        historyNow()
        if (current(completed)) { val latest = identity(); watch = scope.launch { watchOperation(latest) } } }
        catch (error: CancellationException) {
            if (ticket.failureState(false) == "rejected")
                // NonCancellable lets the suspending cleanup finish even though this coroutine is
                // already cancelled; the cancellation is rethrown afterwards.
                withContext(NonCancellable) { cleanupRejected(id, expected) }
            throw error
        } catch (error: Exception) {
            // The journal entry is dropped only when the ticket settles on "rejected"; any other
            // failure keeps it so the interrupted open can still be cleaned up later.
            val rejected = ticket.failureState(error is DshOperationException && error.definitivelyRejected) == "rejected"
            if (rejected) removeJournal(id, expected.account)
            // A stale open leaves state, including busy, to the newer identity.
            if (!current(completed)) return@launch
            if (rejected) { setup = null; mutable.update { it.copy(opening = false) } }
            fail(error); return@launch
        } finally { if (current(completed)) mutable.update { it.copy(busy = false) } }
        }
    }
}
