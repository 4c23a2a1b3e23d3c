package com.belmevo.app.ui.pi

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.ui.kimi.KimiDraftVault
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

@Singleton
class PiStore @Inject constructor(
    private val scope: CoroutineScope,
    internal val drafts: KimiDraftVault<JSONObject>,
) : DefaultLifecycleObserver {
    internal val mutable = MutableStateFlow(PiState())

    val state: StateFlow<PiState> = mutable.asStateFlow()

    internal var generation = 0L

    private var sequence = 0L

    internal var pendingRef: PiSessionRef? = null

    private var pendingSetup: Pair<String, String>? = null

    fun history(): Job = scope.launch {
        // Reads the backend ledger, filters it to the active owner/session identity,
        // merges the filtered history with live events, replaces the server-owned
        // controls, hydrates current native history after the ledger, and only then
        // clears the hydrating flag.
        val ticket = generation
        val expected = pendingRef ?: state.value.ref ?: return@launch
        try {
            val result = rpc(
                "history",
                JSONObject().put("sinceSeq", 0),
                expected,
            )
            // The RPC suspends, so the result is dropped if the generation changed or the active
            // reference moved away from `expected` in the meantime.
            if (!current(ticket) || (pendingRef ?: state.value.ref) != expected) return@launch
            val asOf = result.optLong("asOfSeq")
            // Ledger events from any other owner epoch, session or session epoch are discarded,
            // even when their sequence numbers look valid.
            val history = result.optJSONArray("events")?.objects().orEmpty().filter {
                it.optString("ownerEpoch") == expected.ownerEpoch &&
                    it.optString("sessionId") == expected.sessionId &&
                    it.optString("sessionEpoch") == expected.sessionEpoch
            }
            // Operation states recorded in the ledger are replayed as receipts before the queued
            // operations that follow.
            history.forEach { event ->
                if (event.optString("kind") == "operation") {
                    event.optJSONObject("payload")?.let { payload ->
                        receipt(payload.optString("operationId"), payload.optString("state"))
                    }
                }
            }
            result.optJSONArray("queuedOperations")?.objects()?.forEach {
                receipt(it.optString("operationId"), it.optString("state"))
            }
            // Compare-and-set retry loop, so a concurrent state update is merged again instead of
            // overwritten.
            while (true) {
                val old = mutable.value
                // History comes first, so `distinctBy` keeps the ledger copy when a live event has
                // the same seq. Events without a seq all read as 0 and collapse into one. For
                // example, 200 ledger events plus 100 live events with 40 shared give 260, and
                // `takeLast` keeps the newest 256.
                val merged = (history + old.events)
                    .distinctBy { it.optLong("seq") }
                    .sortedBy { it.optLong("seq") }
                    .takeLast(256)
                // Server-owned fields are only replaced by a snapshot that is not older than the live sequence.
                if (mutable.compareAndSet(
                        old,
                        old.copy(
                            events = merged,
                            controls = if (asOf >= sequence) result.optJSONArray("pendingControls")?.objects().orEmpty() else old.controls,
                            configuration = if (asOf >= sequence) result.optJSONObject("configuration") ?: JSONObject() else old.configuration,
                            activeOperationId = if (asOf >= sequence) result.opt("activeOperationId") as? String else old.activeOperationId,
                        ),
                    )
                ) break
            }
            // The live sequence never moves backwards, even if an older snapshot arrives.
            sequence = maxOf(sequence, asOf)
            // A ledger that is not ready leaves `hydrating` set and skips native history.
            if (!result.optBoolean("ready")) return@launch
            // A pending session becomes the bound session once its ledger is ready.
            if (state.value.ref == null && pendingRef == expected) {
                // Binding waits while a setup is still pending.
                if (pendingSetup != null) return@launch
                // Captured before binding, because binding can change the draft scope.
                val scope = state.value.draftScope
                saveDraft()
                while (true) {
                    val old = mutable.value
                    if (mutable.compareAndSet(
                            old,
                            old.copy(
                                creating = false,
                                ref = expected,
                                error = null,
                                notice = null,
                            ),
                        )
                    ) break
                }
                pendingRef = null
                bindDraft()
                // A draft written before the session existed is copied to the new scope and shown
                // in the composer.
                if (scope != null && scope.session == null) {
                    val draft = drafts.load(scope)
                    state.value.draftScope?.let { drafts.save(it, draft) }
                    while (true) {
                        val old = mutable.value
                        if (mutable.compareAndSet(
                                old,
                                old.copy(
                                    text = draft.text,
                                    attachments = draft.attachments,
                                ),
                            )
                        ) break
                    }
                }
            }
            val native = rpc("native_history", ref = expected)
            // Checked again after the second suspending call.
            if (!current(ticket) || (pendingRef ?: state.value.ref) != expected) return@launch
            // A missing "available" flag counts as available. A missing "messages" array throws
            // and is reported below.
            if (native.optBoolean("available", true)) {
                val restored = native.getJSONArray("messages").objects()
                val restoredIds = restored.map { it.optString("operationId") }.toSet()
                while (true) {
                    val old = mutable.value
                    // Local operations the server has not restored yet are kept after the restored
                    // messages.
                    val pending = old.messages.filter {
                        it.optBoolean("localOperation") && it.optString("operationId") !in restoredIds
                    }
                    if (mutable.compareAndSet(
                            old,
                            old.copy(
                                messages = restored + pending,
                                earlier = old.earlier.onContext(expected, old.messages, restored),
                            ),
                        )
                    ) break
                }
            }
            while (true) {
                val old = mutable.value
                if (mutable.compareAndSet(old, old.copy(hydrating = false))) break
            }
            if (state.value.models.isEmpty()) {
                val models = rpc("models", ref = expected)
                    .optJSONArray("models")?.objects().orEmpty()
                // Stricter than the earlier checks: models are applied only once `expected` is the
                // bound ref.
                if (current(ticket) && state.value.ref == expected) {
                    while (true) {
                        val old = mutable.value
                        if (mutable.compareAndSet(old, old.copy(models = models))) break
                    }
                }
            }
            savePaper()
            reconcile()
        } catch (error: CancellationException) {
            // Rethrown so that cancellation ends the load instead of being reported as a failure.
            throw error
        } catch (error: Exception) {
            // Existing paper is left untouched; the failure is reported only while this load is current.
            if (current(ticket)) fail(copy("当前上下文读取失败；已有纸张已保留。", "Current context could not load. Existing paper is retained."))
        }
    }

}
