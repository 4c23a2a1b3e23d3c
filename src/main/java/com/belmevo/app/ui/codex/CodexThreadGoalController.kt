package com.belmevo.app.ui.codex

import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Goal state for one session, its freshness, and the goal's updatedAt
 * watermark. The watermark lives in memory only and enforces forward-only
 * ordering within the active account. Cache loads, live events, and action
 * results all pass this same gate.
 *
 * The owner decides when a session opens. Controller state changes
 * synchronously; cache I/O runs on one single-threaded lane so completion
 * order equals submission order, and a generation/account guard drops results
 * that belong to an earlier session or account.
 */
class CodexThreadGoalController(
    private val scope: CoroutineScope,
    private val userId: () -> String?,
    private val request: suspend (String, String, Double?, String?) -> JSONObject?,
    private val cache: CodexGoalCache?,
    private val notice: (String) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val io: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
) {
    private val mutable = MutableStateFlow(CodexGoalUiState())
    val state: StateFlow<CodexGoalUiState> = mutable.asStateFlow()

    private var session = ""
    private var account: String? = null
    private var generation = 0
    private var watermark: Double? = null

    fun open(id: String) {
        val currentUser = userId()
        // Reopening the same session for the same account keeps the current state and watermark.
        if (session == id && account == currentUser) return
        generation += 1
        session = id
        account = currentUser
        watermark = null
        mutable.value = CodexGoalUiState()
        // With no user, the state stays empty and no cache is read.
        val authoritativeKey = currentUser ?: return
        if (id.isBlank() || id == "new") return
        val cacheGeneration = generation
        // Local-first, and never overwrite a newer observation that won the
        // race by arriving while this async read is in flight.
        cache?.let { store ->
            scope.launch {
                val cached = withContext(io) { store.read(authoritativeKey, id) }
                    ?: return@launch
                val parsed = CodexGoalSnapshot.parse(cached.first) ?: return@launch
                // A later open() bumps generation or switches account while the read is suspended,
                // so a stale cache result is dropped here.
                if (cacheGeneration != generation || account != userId()) return@launch
                val observed = mutable.value.snapshot
                if (observed != null) {
                    val observedUpdatedAt = observed.goal?.updatedAt ?: return@launch
                    val cachedUpdatedAt = parsed.goal?.updatedAt ?: return@launch
                    // Cache only replaces an existing snapshot when both goals carry updatedAt and
                    // the cached one is strictly newer.
                    if (cachedUpdatedAt <= observedUpdatedAt) return@launch
                }
                // Adopt the cached goal's updatedAt as the watermark.
                watermark = parsed.goal?.updatedAt ?: watermark
                // A live snapshot already present keeps its own observedAtMs; the cached time
                // applies only when nothing was observed yet.
                mutable.value = mutable.value.copy(
                    snapshot = parsed,
                    observedAtMs = if (observed == null) cached.second else mutable.value.observedAtMs
                )
            }
        }
    }

    fun connected() {
        if (!mutable.value.live) mutable.value = mutable.value.copy(live = true)
    }

    fun disconnected() {
        // Stamping the disconnect time lets the UI show how old the last live observation is.
        if (mutable.value.live) mutable.value = mutable.value.copy(
            live = false,
            observedAtMs = clock()
        )
    }

    fun observe(json: String) {
        val authoritativeKey = userId()
        if (account != authoritativeKey || session.isBlank() || session == "new") return
        val parsed = CodexGoalSnapshot.parse(json) ?: return
        // Live events: newest updatedAt wins.
        if (!CodexGoalPolicy.accepts(watermark, parsed.goal)) return
        watermark = parsed.goal?.updatedAt ?: watermark
        val observedAt = clock()
        // A live event clears desktopOwned, so actions become possible again.
        mutable.value = mutable.value.copy(
            snapshot = parsed,
            live = true,
            observedAtMs = observedAt,
            desktopOwned = false
        )
        persist(parsed, observedAt)
    }

    // Snapshot precondition for edit: no draft while an action is pending or
    // while the goal is not actionable here.
    fun beginEdit(): CodexGoalEditDraft? {
        val current = mutable.value
        val goal = current.goal ?: return null
        if (current.pending != null) return null
        if (!current.actionable) {
            notice(L10n.codexGoalDesktopOwned)
            return null
        }
        return CodexGoalEditDraft(goal.objective, goal.updatedAt)
    }

    fun perform(action: String, objective: String? = null, expectedUpdatedAt: Double? = null) {
        val current = mutable.value
        val goal = current.goal ?: return
        if (current.pending != null) return
        if (!current.actionable) {
            notice(L10n.codexGoalDesktopOwned)
            return
        }
        val replacement = objective?.trim()
        if (action == "edit" && replacement.isNullOrBlank()) return
        val actionGeneration = generation
        val actionSession = session
        // Set synchronously so a second perform() or beginEdit() returns early until this request
        // finishes.
        mutable.value = current.copy(pending = action)
        scope.launch {
            val response = try {
                // Without an explicit expected version, the goal's updatedAt from when the action
                // started is sent, which lets the server answer with a conflict.
                request(actionSession, action, expectedUpdatedAt ?: goal.updatedAt, replacement)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled scope is not reported to the user as a
                // failed action.
                throw error
            } catch (_: Exception) {
                null
            }
            // A stale result returns without clearing pending, which is fine because open()
            // already reset the state with no pending action.
            if (actionGeneration != generation || account != userId()) return@launch
            if (response == null) {
                notice(CodexGoalPolicy.failureNotice(action))
            } else when (response.optString("status")) {
                "applied" -> applyResultGoal(response, action)
                "conflict" -> {
                    // Adopt the conflict's goal through the same watermark gate,
                    // then tell the user.
                    applyResultGoal(response, action)
                    notice(L10n.codexGoalConflict)
                }
                "unavailable" -> when (response.optString("reason")) {
                    "desktop_owned" -> {
                        mutable.value = mutable.value.copy(desktopOwned = true)
                        notice(L10n.codexGoalDesktopOwned)
                    }
                    else -> notice(CodexGoalPolicy.failureNotice(action))
                }
                else -> notice(CodexGoalPolicy.failureNotice(action))
            }
            mutable.value = mutable.value.copy(pending = null)
        }
    }

    // Action results pass the same forward-only gate and durable cache as
    // live observations.
    private fun applyResultGoal(response: JSONObject, action: String) {
        val current = mutable.value.snapshot ?: return
        val replacement = when {
            // Malformed goal should not erase an otherwise valid snapshot.
            response.has("goal") && !response.isNull("goal") ->
                CodexThreadGoal.parse(response.optJSONObject("goal")) ?: return
            // Without a goal field, only a clear can be taken as removing the goal.
            !response.has("goal") && action != "clear" -> return
            else -> null
        }
        // A cleared goal skips the gate and leaves the watermark as it was, so older goals are
        // still rejected afterwards.
        if (replacement != null && !CodexGoalPolicy.accepts(watermark, replacement)) return
        watermark = replacement?.updatedAt ?: watermark
        val next = current.copy(goal = replacement)
        // While disconnected, observedAtMs keeps the time the connection dropped instead of moving
        // forward.
        val observedAt = if (mutable.value.live) clock() else mutable.value.observedAtMs
        mutable.value = mutable.value.copy(snapshot = next, observedAtMs = observedAt)
        persist(next, observedAt)
    }

    private fun persist(snapshot: CodexGoalSnapshot, observedAt: Long) {
        val authoritativeKey = account ?: return
        val store = cache ?: return
        val payload = snapshot.json().toString()
        // Captured before launching, since open() may change session before the write runs.
        val thread = session
        // The single-threaded io lane keeps writes in submission order, so an older payload cannot
        // land after a newer one.
        scope.launch(io) { store.write(authoritativeKey, thread, payload, observedAt) }
    }
}
