package com.belmevo.app.ui.dsh

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.remote.DshOperationException
import com.belmevo.app.data.subscription.SubscriptionAccount
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class DshStore(
    private val context: Context,
    private val scope: CoroutineScope,
    private var account: SubscriptionAccount,
) : DefaultLifecycleObserver {
    private val mutable = MutableStateFlow(DshState())
    val state: StateFlow<DshState> = mutable.asStateFlow()

    // Journals the send, hands it to the remote call and settles the receipt; a
    // definitively rejected send drops its journal entry.
    private suspend fun dispatchSend(
        operationId: String,
        blocks: JSONArray,
        beforeHandoff: () -> Unit = {},
    ): String {
        val owner = identity()
        // The payload is checked before anything is journaled.
        require(DshPayloadLimit.accepts(blocks)) { "dsh_unsupported_attachment" }
        check(journal(operationId, "send", owner.session, blocks)) { "dsh_storage_unavailable" }
        // This runs before any receipt or remote call, so a stale owner leaves nothing behind.
        if (!current(owner)) { removeJournal(operationId, owner.account); throw CancellationException() }
        recordReceipt(operationId, "unconfirmed")
        val token = DshMutationAdmission(operationId)
        return try {
            val response = flying(operationId) {
                rpc("send", JSONObject().put("operationId", operationId).put("blocks", blocks), key = operationId, onHandoff = {
                    token.handoff()
                    // Adds the submission once; an entry with the same operation id is kept as is.
                    mutable.update { snapshot -> if (snapshot.submissions.any { it.optString("operationId") == operationId }) snapshot else snapshot.copy(
                        submissions = snapshot.submissions + JSONObject().put("operationId", operationId).put("blocks", blocks).put("sentAt", System.currentTimeMillis()),
                    ) }
                    savePaper()
                    beforeHandoff()
                },
            ) }
            val receipt = recordReceipt(operationId, response.optString("state", "unconfirmed"))
            // Only final states end the journal entry; any other state keeps it.
            if (receipt in setOf("completed", "rejected")) removeJournal(operationId)
            // Unconfirmed is thrown on purpose, so the catch block settles the outcome through the
            // admission token.
            when (receipt) { "rejected" -> throw DshOperationException(response.optString("error", "dsh_rejected"), "rejected"); "unconfirmed" -> error("dsh_delivery_unconfirmed"); else -> receipt }
        } catch (error: Exception) {
            val outcome = token.failureState(error is DshOperationException && error.definitivelyRejected)
            // NonCancellable lets the rejected entry be removed even if the coroutine is already
            // cancelled, so it is not left journaled.
            if (outcome == "rejected") withContext(NonCancellable) { removeJournal(operationId, owner.account) }
            // A failure whose settled receipt is queued, dispatching, handedOff or completed
            // returns that state instead of throwing, but only while the owner is still current.
            if (current(owner)) recordReceipt(operationId, outcome).takeIf { it in setOf("queued", "dispatching", "handedOff", "completed") }?.let { return it }
            throw error
        }
    }

}
