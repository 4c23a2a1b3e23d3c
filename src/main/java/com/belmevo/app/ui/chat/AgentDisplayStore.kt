/*
 * Keeps one device's agent display preferences for an account in step with a server while showing
 * local edits at once. scope picks the account and device, restores the cached state from
 * SharedPreferences and starts a refresh. update and move change preferences and queue a write.
 * refresh runs at most one read or write coroutine at a time, and resolveConflict settles a 409. A
 * generation token drops results from an earlier scope, editVersion catches edits made while a
 * request runs, and persist saves the confirmed snapshot, local preferences and queued write as
 * JSON.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.State
import android.content.SharedPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * read and write take the account and device. A thrown AgentDisplayHttpException with status 409
 * counts as a revision conflict, and any other exception counts as offline.
 */
class AgentDisplayStore(
    private val coroutineScope: CoroutineScope,
    private val storage: SharedPreferences,
    private val read: suspend (String, String) -> AgentDisplaySnapshot,
    private val write: suspend (String, String, AgentDisplayWrite) -> AgentDisplaySnapshot
) {
    private val mutableState = MutableStateFlow(AgentDisplayState())
    val state: StateFlow<AgentDisplayState> = mutableState.asStateFlow()
    private var account: String? = null
    private var device: String? = null
    private var confirmed: AgentDisplaySnapshot? = null
    private var pending: AgentDisplayWrite? = null
    private var job: Job? = null
    /**
     * Bumped on each scope change. A coroutine compares this with its captured token and drops
     * results that belong to an earlier account or device.
     */
    private var generation = 0
    /**
     * Raised by every local edit and conflict choice. A response marks the state "synced" only if
     * this has not moved since its request started.
     */
    private var editVersion = 0
    private var lastAttempt = 0L

    private fun key() = "quanemex.agentDisplay.v1.$account.$device"

    val scopeKey: String? get() = if (account != null && device != null) key() else null

    fun scope(account: String?, device: String?) {
        if (account == this.account && device == this.device) return
        // Cancelling and bumping generation first means the old job's finally block sees a
        // different token and leaves job alone.
        job?.cancel(); job = null; generation += 1; editVersion = 0; lastAttempt = 0L
        this.account = account; this.device = device; pending = null
        // Until the cache or server answers, the baseline is a default configuration at revision
        // 0.
        confirmed = device?.let { AgentDisplaySnapshot(it, AgentDisplayConfiguration(), 0, null) }
        mutableState.value = AgentDisplayState(scopeKey = scopeKey)
        if (account == null || device == null) return
        // A malformed cache entry throws inside runCatching and stops the restore, but refresh
        // still runs.
        runCatching {
            storage.getString(key(), null)?.let {
                val obj = JSONObject(it); confirmed = AgentDisplaySnapshot.decode(obj.getJSONObject("confirmed"), device)
                val prefs = AgentDisplayConfiguration.decode(obj.getJSONObject("preferences"))
                pending = obj.optJSONObject("pending")?.let { p ->
                    val expectedRevision = p.getInt("expectedRevision")
                    require(expectedRevision >= 0)
                    val mutationId = p.getString("mutationId")
                    require(Regex("[a-zA-Z0-9_-]{16,128}").matches(mutationId))
                    AgentDisplayWrite(AgentDisplayConfiguration.decode(p.getJSONObject("preferences")), expectedRevision, mutationId)
                }
                // Status is "pending" when a write was restored, otherwise "loading" until the
                // server answers.
                mutableState.value = AgentDisplayState(prefs, if (pending == null) "loading" else "pending", scopeKey)
            }
        }
        refresh(true)
    }

    fun update(change: (AgentDisplayConfiguration) -> AgentDisplayConfiguration) {
        if (account == null || device == null) return
        // The decode round trip throws on a configuration that cannot be read back, before
        // editVersion or state change. A conflict status is kept so an edit cannot hide it.
        change(state.value.preferences).also { AgentDisplayConfiguration.decode(it.toJson()); editVersion += 1; mutableState.value = AgentDisplayState(it, if (state.value.status == "conflict") "conflict" else "pending", scopeKey) }
        // A write is built only when nothing runs or nothing is queued. Otherwise the running
        // request sees editVersion changed and rebuilds the write itself.
        if (job == null || pending == null) pending = makeWrite(); persist(); refresh(true)
    }

    /**
     * Moves [id] by [step] places within [order] and stores the full order of the [known] ids in
     * custom sort mode. Returns false when the id is not listed or the clamped move changes nothing.
     */
    fun move(id: String, step: Int, order: List<String>, known: List<String>): Boolean {
        val ids = order.toMutableList()
        val fromIndex = ids.indexOf(id)
        if (fromIndex < 0) return false
        // Clamping stops long drags at either end.
        val toIndex = (fromIndex + step).coerceIn(0, ids.lastIndex)
        if (fromIndex == toIndex) return false
        ids.removeAt(fromIndex)
        ids.add(toIndex, id)
        update { current ->
            val fullOrder = current.order + known.filter { it !in current.order }
            var next = 0
            current.copy(order = fullOrder.map { if (it in known) ids[next++] else it }, sortMode = "custom")
        }
        return true
    }

    fun refresh(force: Boolean = false) {
        val activeAccount = account ?: return; val activeDevice = device ?: return
        if (job != null || state.value.status == "conflict") return
        // Unforced calls are throttled. With a last attempt at 5 000 ms, a call at 12 000 is
        // skipped and one at 15 000 runs.
        val now = System.currentTimeMillis(); if (!force && now - lastAttempt < 10_000) return
        lastAttempt = now; val token = generation; val version = editVersion; val request = pending
        job = coroutineScope.launch {
            // Set on cancellation so no follow-up refresh is started.
            var cancelled = false
            try {
                val result = if (request == null) read(activeAccount, activeDevice) else write(activeAccount, activeDevice, request)
                if (token != generation) return@launch
                if (request != null) {
                    confirmed = result
                    // The server copy is adopted only if no edit happened and the preferences
                    // still equal what was sent. Otherwise a new write is queued against the
                    // returned revision.
                    if (version == editVersion && state.value.preferences == request.preferences) { pending = null; mutableState.value = AgentDisplayState(result.preferences, "synced", scopeKey) }
                    else {
                        pending = makeWrite(); mutableState.value = state.value.copy(status = "pending") }
                } else if (version == editVersion && pending == null && result.revision >= (confirmed?.revision ?: 0)) {
                    confirmed = result; mutableState.value = AgentDisplayState(result.preferences, "synced", scopeKey)
                }
                persist()
            } catch (c: CancellationException) { cancelled = true; throw c } catch (e: Exception) {
                if (token != generation) return@launch
                if (e is AgentDisplayHttpException && e.status == 409) {
                    // On a 409, load the server's copy and mark the conflict.
                    val latest = try { read(activeAccount, activeDevice) } catch (c: CancellationException) { cancelled = true; throw c } catch (ignored: Exception) { null }
                    if (token != generation) return@launch
                    if (latest != null) confirmed = latest
                    // If reading the server copy also fails, the status becomes "offline" rather
                    // than "conflict".
                    mutableState.value = state.value.copy(status = if (latest == null) "offline" else "conflict")
                } else mutableState.value = state.value.copy(status = "offline")
                persist()
            } finally {
                // A non-cancelled run that leaves "pending" starts another forced refresh, which
                // sends writes rebuilt after mid-flight edits. "offline" does not retry here.
                if (token == generation) { job = null; if (!cancelled && state.value.status == "pending") refresh(true) }
            }
        }
    }

    fun resolveConflict(useLocal: Boolean) {
        val activeConfirmed = confirmed ?: return
        // Keeping local re-sends the current preferences against the server revision loaded on
        // conflict. Otherwise the server copy is adopted.
        editVersion += 1; if (useLocal) { pending = makeWrite(); mutableState.value = state.value.copy(status = "pending") } else { pending = null; mutableState.value = AgentDisplayState(activeConfirmed.preferences, "synced", scopeKey) }
        persist(); if (useLocal) refresh(true)
    }

    /**
     * The expected revision is the confirmed one, or 0 when no snapshot exists.
     */
    private fun makeWrite() = AgentDisplayWrite(state.value.preferences, confirmed?.revision ?: 0)

    private fun persist() {
        val activeConfirmed = confirmed ?: return
        // Nothing is saved while confirmed is null, which happens only when device is null.
        storage.edit().putString(key(), JSONObject().put("confirmed", activeConfirmed.toJson()).put("preferences", state.value.preferences.toJson()).put("pending", pending?.toJson()).toString()).apply()
    }
}

/** Moves [id] by [step] within the order [latestOrder] holds when the move runs. */
internal fun move(control: AgentDisplayStore, latestOrder: State<List<String>>, known: List<String>, id: String, step: Int) {
    // Reading the State here uses the order current at call time, and the Boolean result is
    // discarded.
    control.move(id, step, latestOrder.value, known)
}
