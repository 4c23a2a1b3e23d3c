package com.belmevo.app.ui.pi

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.chat.ManagedAgentJournalPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PiStore @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val pending: E2EPendingSendStore
) : DefaultLifecycleObserver {
    internal var generation = 0L

    internal var pendingRef: PiSessionRef? = null

    private var pendingSetup: Pair<String, String>? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    internal val mutable = MutableStateFlow(
        PiState()
    )

    private val state: StateFlow<PiState> = mutable.asStateFlow()

    internal lateinit var account: SubscriptionAccount

    private var ownerEpoch: String = ""

    private val inFlight = mutableSetOf<String>()

    /**
     * Replays the signed-in user's pending "pi" sends for this device and settles each one:
     * rows from another owner epoch are concluded locally, the rest are asked about over RPC.
     */
    private suspend fun reconcile() {
        val user = account.userId ?: return
        // Snapshot of generation; once current(ticket) reports false, the loop stops and leaves
        // the remaining rows in the journal.
        val ticket = generation
        val records = withContext(Dispatchers.IO) { pending.records(user, "pi") }
        for (row in records) {
            if (!current(ticket)) return
            val body = runCatching { JSONObject(row.text) }.getOrNull()
            // Unparsable rows and rows for another device are left untouched.
            if (body == null || body.optString("deviceId") != state.value.deviceId) continue
            val target = PiSessionRef.deliveryTarget(row.sessionId, body.optString("sessionEpoch"))
            // The receipt target is recorded before any branch, so skipped in-flight rows also
            // resolve to a target.
            mutable.update { it.copy(receiptTargets = it.receiptTargets + (row.id to target)) }
            if (row.id in inFlight) {
                receipt(row.id, "unconfirmed")
                continue
            }
            val kind = body.optString("kind")
            // Rows written under another owner epoch get no RPC and are concluded locally with an
            // unconfirmed outcome.
            if (body.optString("ownerEpoch") != ownerEpoch) {
                conclude(row, kind, ManagedAgentJournalPolicy.outcome(kind, false, null), ticket)
                continue
            }
            try {
                val result = api.piRpc(
                    state.value.deviceId,
                    ownerEpoch,
                    row.sessionId,
                    "operation",
                    UUID.randomUUID().toString(),
                    JSONObject().put("operationId", row.id)
                ) { current(ticket) }
                // Returns rather than continues: if the ticket went stale or the row went in
                // flight during the RPC, its answer is dropped and the remaining rows stay for a
                // later pass.
                if (!current(ticket) || row.id in inFlight) return
                val remoteState = result.optString("state")
                val outcome = ManagedAgentJournalPolicy.outcome(
                    kind,
                    true,
                    remoteState.takeIf { it.isNotBlank() }
                )
                if (ManagedAgentJournalPolicy.concludes(outcome)) {
                    conclude(row, kind, outcome, ticket)
                    continue
                }
                val value = result.optString("state", "unconfirmed")
                receipt(row.id, value)
                // Only completed and rejected are final; any other state keeps the journal row for
                // a later pass.
                if (value !in setOf("completed", "rejected")) continue
                if (pendingSetup?.first == row.id) {
                    pendingSetup = null
                    if (value == "rejected") {
                        pendingRef = null
                        mutable.update {
                            it.copy(opening = false, openError = PiOpenFailure.NOT_DISPATCHED.message)
                        }
                    } else if (pendingRef != null) {
                        history()
                    } else {
                        mutable.update { it.copy(opening = false) }
                        fail(
                            copy(
                                "会话已准备完成，请从目录明确打开。",
                                "The session is ready. Open it explicitly from the catalog."
                            )
                        )
                    }
                }
                removeJournal(row.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed RPC marks the row unconfirmed only while the ticket is still current;
                // the row stays in the journal.
                if (current(ticket)) {
                    receipt(row.id, "unconfirmed")
                }
            }
        }
    }
}
