package com.belmevo.app.ui.dsh

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.chat.ManagedAgentJournalOutcome
import com.belmevo.app.ui.chat.ManagedAgentJournalPolicy
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Singleton
class DshStore @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val pending: E2EPendingSendStore,
) : DefaultLifecycleObserver {

    private val scope: CoroutineScope = ProcessLifecycleOwner.get().lifecycleScope
    private val _state = MutableStateFlow(DshState())
    val state: StateFlow<DshState> = _state
    private var account: SubscriptionAccount? = null
    private var channel: String? = null

    private var setup: Setup? = null
    private val inFlight = mutableSetOf<String>()

    /**
     * Replays this account's "dsh" journal records. A setup record becomes the pending Setup and a
     * send record becomes a submission.
     */
    private suspend fun restoreJournal() {
        val ticket = identity()
        val account = ticket.account
        val records = withContext(Dispatchers.IO) {
            pending.records(account, kind = "dsh")
        }
        // The IO read suspends, so if the identity changed in the meantime the whole restore is
        // abandoned rather than applying records to another account or device.
        if (!current(ticket)) throw CancellationException()
        for (record in records) {
            val journal = runCatching { JSONObject(record.text) }.getOrNull() ?: continue
            // Unparsable records are skipped. Records for another device, or ones already in
            // flight, are left in the journal untouched.
            if (journal.optString("deviceId") != ticket.device || record.id in inFlight) continue
            val operation = journal.optString("kind")
            if (journal.optString("ownerEpoch") != ticket.ownerEpoch) {
                // Records from another owner epoch are handed back, dropped or
                // skipped as the journal policy decides.
                when (ManagedAgentJournalPolicy.outcome(operation, hasOperation = false, remoteState = null)) {
                    ManagedAgentJournalOutcome.HAND_BACK -> {
                        // A hand-back needs a non-blank session equal to the record's. Otherwise
                        // the record stays for a later pass.
                        if (record.sessionId != ticket.session || ticket.session.isBlank()) continue
                        handBack(
                            record.id,
                            journal.optJSONArray("blocks")?.objects().orEmpty(),
                            ticket.account,
                        )
                        // handBack suspends, so the identity is checked again before the loop goes
                        // on.
                        if (!current(ticket)) throw CancellationException()
                    }
                    ManagedAgentJournalOutcome.RETRY_OPEN,
                    ManagedAgentJournalOutcome.FORGET -> removeJournal(record.id, ticket.account)
                    else -> Unit
                }
                continue
            }
            when (operation) {
                "new", "load" -> {
                    if (setup != null && setup?.id != record.id) {
                        // Only one channel setup is recovered at a time; any
                        // other setup record is dropped.
                        removeJournal(record.id, ticket.account)
                        continue
                    }
                    val channel = journal.getString("channel")
                    setup = Setup(record.id, channel, ticket.ownerEpoch, operation == "new")
                    _state.update { it.copy(isRestoring = true) }
                }
                "send" -> if (record.sessionId == ticket.session) {
                    recordReceipt(record.id, "unconfirmed")
                    // At most one submission per operationId, so restoring twice never lists the
                    // same send twice.
                    journal.optJSONArray("blocks")?.let { values ->
                        _state.update { snapshot ->
                            if (snapshot.submissions.none { pending ->
                                    pending.optString("operationId") == record.id
                                }
                            ) {
                                snapshot.copy(
                                    submissions = snapshot.submissions + JSONObject()
                                        .put("operationId", record.id)
                                        .put("blocks", values),
                                )
                            } else {
                                snapshot
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the server for the state of the journaled setup and completes it, drops it, or leaves
     * it pending.
     */
    private suspend fun recoverSetup() {
        val setup = setup ?: return
        val ticket = identity()
        // A setup is only recovered under the owner epoch it was journaled with. A mismatch throws
        // IllegalStateException.
        check(setup.owner == ticket.ownerEpoch)
        api.dshPrepareChannel(ticket.device, setup.channel)
        // Preparing the channel suspends, so the identity is checked again before the operation
        // query.
        if (!current(ticket)) throw CancellationException()
        val result = rpc(
            "operation",
            JSONObject().put("operationId", setup.id),
            true,
            channelName = setup.channel,
        ) as JSONObject
        when (result.optString("state")) {
                "completed" -> {
                    // A completion is accepted only for the same owner epoch and with a session to
                    // attach. Otherwise check throws and the journal entry stays.
                    check(
                        result.optString("ownerEpoch") == setup.owner &&
                            result.optString("resultSessionId").isNotBlank(),
                    )
                    val ref = JSONObject()
                        .put("sessionId", result.getString("resultSessionId"))
                        .put("ownerEpoch", setup.owner)
                    attachResult(JSONObject().put("ref", ref), setup.isNew)
                    // The journal entry is removed before the identity check. Currency is judged
                    // against the identity seen after attaching, not the earlier ticket.
                    val afterAttach = identity()
                    removeJournal(setup.id, ticket.account)
                    if (!current(afterAttach)) throw CancellationException()
                    this.setup = null
                    _state.update { it.copy(isRestoring = false) }
                    return
                }
            "rejected" -> {
                removeJournal(setup.id, ticket.account)
                if (!current(ticket)) throw CancellationException()
                this.setup = null
                _state.update { it.copy(isRestoring = false) }
                fail()
                return
            }
        }
        // Any other state keeps setup and isRestoring as they are unless the policy says
        // RETRY_OPEN.
        if (
            ManagedAgentJournalPolicy.outcome(
                operation = if (setup.isNew) "new" else "load",
                hasOperation = true,
                remoteState = result.optString("state").ifBlank { null },
                alreadyAdopted = setup.id in inFlight,
            ) == ManagedAgentJournalOutcome.RETRY_OPEN
        ) {
            // Drop the journal entry, then present the retry notice.
            removeJournal(setup.id, ticket.account)
            if (!current(ticket)) throw CancellationException()
            this.setup = null
            _state.update {
                it.copy(
                    isRestoring = false,
                    errorMessage = ManagedAgentJournalPolicy.retryOpenNotice,
                )
            }
        }
    }

}
