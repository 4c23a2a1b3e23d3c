/*
 * Keeps the signed-in user's task list in memory and publishes it, with load status, per-task
 * pending actions and error text, as read-only StateFlows. Every load goes through refresh, which
 * tags each request with a generation number and the account, and drops results that no longer
 * match. Task cards call noteCardTask for ids they can't find, and a finished load moves any still
 * absent into confirmedMissing. setEnabled and delete mark a pending action, patch the list on
 * success and then force a reload. A change of user, seen either by the auth flow or by refresh,
 * wipes all state through reset.
 */
package com.belmevo.app.ui.nextingtasks

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.QuanemexTaskHttpException
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.util.L10n
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** Holds the signed-in account's Quanemex tasks and runs pause, resume and delete actions on them. */
@Singleton
class QuanemexTaskStore @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val auth: SupabaseAuth,
) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the collectors and other actions.
     * Launched work runs on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _tasks = MutableStateFlow<List<QuanemexTask>>(emptyList())
    val tasks = _tasks.asStateFlow()
    private val _loadState = MutableStateFlow<QuanemexTaskLoadState>(QuanemexTaskLoadState.Idle)
    val loadState = _loadState.asStateFlow()
    /**
     * Canonical ids that a successful load showed to be absent, or that were deleted here.
     */
    private val _confirmedMissing = MutableStateFlow<Set<String>>(emptySet())
    val confirmedMissing = _confirmedMissing.asStateFlow()
    /**
     * Maps a raw task id to the action running on it: "pause", "resume" or "delete".
     */
    private val _pendingActions = MutableStateFlow<Map<String, String>>(emptyMap())
    val pendingActions = _pendingActions.asStateFlow()
    private val _actionError = MutableStateFlow<String?>(null)
    val actionError = _actionError.asStateFlow()

    private var accountId: String? = null
    /**
     * Raised by every new load and by reset, so an older request sees a mismatch and discards its
     * result.
     */
    private var generation = 0
    private var inFlight: Job? = null
    private var lastLoadedAt: Long? = null
    /**
     * Canonical ids waiting for the next load to confirm them. notedIds stops the same id from
     * being queued twice for one account.
     */
    private val unresolvedIds = mutableSetOf<String>()
    private val notedIds = mutableSetOf<String>()

    init {
        // Skip the current user; any later account switch clears the cached state.
        scope.launch { auth.currentUserIdFlow.drop(1).distinctUntilChanged().collect { reset() } }
        // Any change signal forces a reload, cancelling a load already running.
        scope.launch { QuanemexTaskSignals.changes.collect { refresh(force = true) } }
    }

    /**
     * Both sides are compared in canonical form, so any spelling of an id that canonicalizes the
     * same finds the task.
     */
    fun task(id: String): QuanemexTask? = QuanemexTaskIdentity.canonical(id).let { key -> _tasks.value.firstOrNull { it.canonicalId == key } }
    fun isConfirmedMissing(id: String): Boolean = QuanemexTaskIdentity.canonical(id) in _confirmedMissing.value

    fun noteCardTask(id: String) {
        val key = QuanemexTaskIdentity.canonical(id)
        // Ids already in the list or known missing are ignored. Otherwise a non-forced refresh is
        // started.
        if (task(key) == null && key !in _confirmedMissing.value && key !in notedIds) { notedIds += key; unresolvedIds += key; refresh(false) }
    }

    fun refresh(force: Boolean) {
        val current = auth.currentUserId
        // A user change noticed here resets before loading, so one account's tasks never carry
        // over to another.
        if (current != accountId) { reset(); accountId = current }
        // A non-forced call never interrupts a running load. A forced call goes on and cancels it.
        if (current == null || (!force && inFlight != null)) return
        // Throttle: a non-forced call is skipped if the last successful load was under 5,000 ms
        // ago and no ids are waiting.
        if (!force && lastLoadedAt?.let { System.currentTimeMillis() - it < 5_000L } == true && unresolvedIds.isEmpty()) return
        // The batch is the waiting ids at request time. Ids noted later are not in it.
        inFlight?.cancel(); val expected = ++generation; val batch = unresolvedIds.toSet(); val account = auth.requestAccount
        // Loading shows only before the first load. Reloads of an already loaded list keep their
        // current state.
        if (_tasks.value.isEmpty() && _loadState.value != QuanemexTaskLoadState.Loaded) _loadState.value = QuanemexTaskLoadState.Loading
        inFlight = scope.launch {
            val result = runCatching { api.listQuanemexTasks(account) }
            // Drop results from a superseded request or a different account.
            if (expected != generation || current != auth.currentUserId) return@launch
            // Cleared only by the current generation, so a stale job can't null out a newer one.
            inFlight = null
            result.onSuccess { tasks ->
                if (tasks == null) { _loadState.value = QuanemexTaskLoadState.Unavailable; unresolvedIds.removeAll(batch) }
                else {
                    _tasks.value = tasks; lastLoadedAt = System.currentTimeMillis(); _loadState.value = QuanemexTaskLoadState.Loaded
                    val found = tasks.map(QuanemexTask::canonicalId).toSet()
                    // Example: missing {a}, batch {b,c}, found {a,b} gives ({a}+{c})−{a,b} = {c}.
                    // New finds leave the missing set.
                    _confirmedMissing.value = (_confirmedMissing.value + (batch - found)) - found
                    // Ids noted during this load start a follow-up. inFlight is already null and
                    // the queue isn't empty, so the guards let it run.
                    unresolvedIds.removeAll(batch); if (unresolvedIds.isNotEmpty()) refresh(false)
                }
            }.onFailure { error -> if (error !is CancellationException) { _loadState.value = QuanemexTaskLoadState.Failed(message(error)); unresolvedIds.removeAll(batch) } }
        }
    }

    /**
     * Leaves a non-Failed state unchanged.
     */
    fun dismissFailure() { if (_loadState.value is QuanemexTaskLoadState.Failed) _loadState.value = if (_tasks.value.isEmpty()) QuanemexTaskLoadState.Idle else QuanemexTaskLoadState.Loaded }
    fun clearActionError() { _actionError.value = null }

    fun setEnabled(task: QuanemexTask, enabled: Boolean) {
        // Only one action per raw id runs at a time. A repeat call returns at once, and for delete
        // the completion is then not called.
        val key = task.id; if (_pendingActions.value[key] != null) return
        _pendingActions.value = _pendingActions.value + (key to if (enabled) "resume" else "pause"); val owner = accountId; val account = auth.requestAccount
        scope.launch {
            val result = runCatching { api.setQuanemexTaskEnabled(key, enabled, account) }
            // After an account switch, reset has already cleared the pending map, so the result is
            // dropped.
            if (owner != accountId) return@launch; _pendingActions.value = _pendingActions.value - key
            // A null reply leaves the list for the forced refresh below to correct.
            result.onSuccess { updated -> if (updated != null) _tasks.value = _tasks.value.map { if (it.canonicalId == updated.canonicalId) updated else it } }
                .onFailure { if (it is CancellationException) return@launch; _actionError.value = message(it) }
            refresh(force = true)
        }
    }

    fun delete(task: QuanemexTask, completion: (Boolean) -> Unit) {
        val key = task.id; if (_pendingActions.value[key] != null) return
        _pendingActions.value = _pendingActions.value + (key to "delete"); val owner = accountId; val account = auth.requestAccount
        scope.launch {
            val result = runCatching { api.deleteQuanemexTask(key, account) }
            if (owner != accountId) return@launch; _pendingActions.value = _pendingActions.value - key
            // Removes the row and marks it missing at once, so the UI updates before the reload
            // returns.
            result.onSuccess { _tasks.value = _tasks.value.filterNot { it.canonicalId == task.canonicalId }; _confirmedMissing.value += task.canonicalId; refresh(force = true); completion(true) }
                .onFailure {
                    if (it is CancellationException) return@launch
                    // A 404 means the task is already gone, which counts as a successful delete.
                    if (it is QuanemexTaskHttpException && it.status == 404) { _tasks.value = _tasks.value.filterNot { row -> row.canonicalId == task.canonicalId }; _confirmedMissing.value += task.canonicalId; refresh(force = true); completion(true) }
                    else { _actionError.value = message(it); completion(false) }
                }
        }
    }

    private fun reset() {
        // Bumping generation makes any running launch discard its result. accountId takes the
        // current user.
        inFlight?.cancel(); inFlight = null; generation += 1; _tasks.value = emptyList(); _confirmedMissing.value = emptySet(); unresolvedIds.clear(); notedIds.clear(); _pendingActions.value = emptyMap(); _actionError.value = null; lastLoadedAt = null; _loadState.value = QuanemexTaskLoadState.Idle; accountId = auth.currentUserId
    }

    /**
     * Chooses Chinese or English text by error type. HTTP errors include their status code.
     */
    private fun message(error: Throwable): String = when (error) {
        is QuanemexTaskHttpException -> if (L10n.isZh()) "服务暂时不可用（${error.status}），请稍后重试" else "Service unavailable (${error.status}). Try again later."
        is IOException -> if (L10n.isZh()) "网络连接失败，请稍后重试" else "Network error. Try again later."
        else -> if (L10n.isZh()) "操作失败，请稍后重试" else "Something went wrong. Try again."
    }
}
