package com.belmevo.app.ui.pi

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.chat.ManagedAgentJournalOutcome
import com.belmevo.app.ui.chat.ManagedAgentJournalPolicy
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Singleton
class PiStore @Inject constructor(private val api: QuanemexCloudAPI) : DefaultLifecycleObserver {
    private val scope = CoroutineScope(Dispatchers.Main)
    private var watch: Job? = null
    private var pendingRef: PiSessionRef? = null
    private var pendingSetup: Pair<String, String>? = null
    private val mutable = MutableStateFlow(PiState())
    val state: StateFlow<PiState> = mutable

    private suspend fun conclude(row: E2EPendingSendStore.Record, kind: String, outcome: ManagedAgentJournalOutcome, ticket: Long) {
        if (outcome == ManagedAgentJournalOutcome.HAND_BACK) {
            val target = state.value.receiptTargets[row.id]
            // A target mismatch returns before the cleanup below, so the receipt and journal row
            // stay in place and are only marked unconfirmed.
            if (target != state.value.ref?.deliveryTarget) { receipt(row.id, "unconfirmed"); return }
            val saved = runCatching { JSONObject(row.text) }.getOrNull()
            // A stale ticket after the IO hop returns without removing the journal row, leaving it
            // for the newer session to handle.
            val payload = withContext(Dispatchers.IO) { runCatching { JSONObject(row.text).optJSONObject("body") }.getOrNull() }; if (!current(ticket)) return
            // A "message" key wins even when its value is empty; the saved "draft" is used only
            // when the body lacks that key.
            val body = payload?.takeIf { it.has("message") }?.optString("message") ?: saved?.optString("draft").orEmpty()
            val images = payload?.optJSONArray("images")?.objects().orEmpty()
            val current = state.value
            // The session may have moved to another delivery target while the body was loading.
            if (target != current.ref?.deliveryTarget) { receipt(row.id, "unconfirmed"); return }
            val restore = ManagedAgentJournalPolicy.restoresDraft(current.draft, current.attachments.size, body, images.size)
            // The draft and attachments are replaced only when both policy checks pass, but the
            // notice below is shown either way.
            if (restore && ManagedAgentJournalPolicy.writesDraft(current.draft, current.attachments.size)) {
                mutable.update { it.copy(draft = body, attachments = images) }
            }
            fail(ManagedAgentJournalPolicy.notice(restore))
        }
        // Only the row that opened the pending setup clears it; other rows leave pendingSetup and
        // pendingRef untouched.
        if (outcome == ManagedAgentJournalOutcome.RETRY_OPEN && pendingSetup?.first == row.id) {
            pendingSetup = null; pendingRef = null; mutable.update { it.copy(reconnecting = false) }
            fail(ManagedAgentJournalPolicy.retryOpenNotice)
        }
        mutable.update { value ->
            value.copy(
                receipts = value.receipts - row.id,
                receiptTargets = value.receiptTargets - row.id,
                activeOperationId = value.activeOperationId.takeIf { it != row.id },
            )
        }
        removeJournal(row.id)
    }

    private fun startWatch(ticket: Long) {
        // Cancelling first keeps a single collector running; the ticket checks below silence any
        // watcher that is already stale.
        watch?.cancel()
        watch = scope.launch {
            try {
                api.piWatch(state.value.deviceId).collect { event ->
                    if (current(ticket)) onWatchEvent(event)
                }
                // A normally completing watch flow is treated the same as a failure: reset the
                // state and recover.
                if (current(ticket)) {
                    mutable.update { it.copy(loading = false, creating = false, segmentRows = emptyList()) }
                    fail(copy("连接中断，正在自动恢复。输入不会自动重发。", "Disconnected. Reconnecting automatically. Input is never replayed automatically."))
                    recoverObservation()
                }
            } catch (e: CancellationException) {
                // Rethrown so that watch?.cancel() is not reported as a disconnect.
                throw e
            } catch (e: Exception) {
                if (current(ticket)) {
                    mutable.update { it.copy(loading = false, creating = false, segmentRows = emptyList()) }
                    fail(copy("连接中断，正在自动恢复。输入不会自动重发。", "Disconnected. Reconnecting automatically. Input is never replayed automatically."))
                    recoverObservation()
                }
            }
        }
    }

}
