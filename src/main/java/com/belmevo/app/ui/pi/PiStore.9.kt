package com.belmevo.app.ui.pi

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.chat.ManagedAgentVoiceSend
import com.belmevo.app.ui.kimi.KimiDraftScope
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

@Singleton
class PiStore @Inject constructor(
    private val accounts: AccountSubscriptionStore,
    private val scope: CoroutineScope,
) : DefaultLifecycleObserver {
    internal lateinit var account: SubscriptionAccount
    internal var generation = 0L
    private var pendingSetup: Pair<String, String>? = null
    internal var pendingRef: PiSessionRef? = null
    internal val mutable = MutableStateFlow(PiState())
    val state: StateFlow<PiState> = mutable

    suspend fun archive(id: String, cursor: String? = null): JSONObject {
        // Pages of up to 100 entries. The first page is requested without a cursor.
        val params = JSONObject().put("nativeSessionId", id).put("limit", 100).also {
            if (cursor != null) it.put("cursor", cursor)
        }
        return rpc("read_history", params, readOnly = true)
    }

    fun edit(text: String, expected: KimiDraftScope?) {
        // Edits are dropped if the draft scope or account changed after the caller read them.
        if (expected != null && expected == state.value.draftScope && account == accounts.state.value.account) {
            mutable.update { it.copy(draft = text) }
        }
    }

    val accountId: String
        get() = account.userId ?: ""

    fun terminalContinuation(value: PiState): String? {
        val ref = value.ref ?: return null
        val userId = account.userId ?: return null
        // No continuation while a session open or setup is still pending, or once the signed-in
        // account no longer matches the one this store holds.
        if (!value.active || pendingRef != null || pendingSetup != null || account != accounts.state.value.account) {
            return null
        }
        val session = value.sessions.firstOrNull {
            it.optString("sessionId") == ref.sessionId && it.optString("runtimeKind") == "rpc"
        } ?: return null
        return PiTerminalContinuation.command(userId, value.deviceId, ref, session)
    }

    fun composerVoiceDraft(value: String, expectedScope: String, expectedDraft: String? = null): Boolean {
        // When `expectedDraft` is given, the draft is replaced only if it still equals that value.
        if (expectedScope == controlScope && state.value.draftScope != null &&
            account == accounts.state.value.account &&
            (expectedDraft == null || state.value.draft == expectedDraft)
        ) {
            mutable.update { it.copy(draft = value) }
            return true
        }
        return false
    }

    suspend fun sendVoiceTake(text: String, expectedScope: String): ManagedAgentVoiceSend.Result {
        if (expectedScope != controlScope || !state.value.canSend || state.value.ref == null) {
            return ManagedAgentVoiceSend.result(false, false, false)
        }
        val operationId = UUID.randomUUID().toString()
        var delivered = false
        try {
            sendExternal(text, voiceTargetId, operationId) {}
            delivered = true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Delivery stays unconfirmed; the receipt lookup below reports what is known.
        }
        // The receipt is looked up by `operationId` even when the send threw.
        return ManagedAgentVoiceSend.result(true, delivered, state.value.receipts.containsKey(operationId))
    }

    fun send(): Job = scope.launch {
        // The generation seen at launch, so a late failure is reported only if `current(ticket)`
        // still holds for it.
        val ticket = generation
        val snapshot = state.value
        // `&&` binds tighter than `||`, so this skips when sending is not allowed, or when the
        // draft is blank and there are no attachments.
        if (!snapshot.canSend || snapshot.draft.isBlank() && snapshot.attachments.isEmpty()) return@launch
        try {
            if (snapshot.ref == null) {
                // With no session yet, one is opened in `newCwd` first. A missing `newCwd` throws
                // here and is reported as an unconfirmed delivery below.
                open(null, requireNotNull(snapshot.newCwd)).join()
                if (state.value.ref == null) return@launch
            }
            val receipt = sendPiPrompt(snapshot.draft, snapshot.attachments, UUID.randomUUID().toString())
            // Any other receipt state throws, which is handled as an unconfirmed delivery.
            check(receipt.optString("state") in setOf("queued", "dispatching", "completed"))
            // Clear only what is still unchanged since the send started.
            mutable.update { latest ->
                latest.copy(
                    draft = if (latest.draft == snapshot.draft) "" else latest.draft,
                    attachments = if (latest.attachments == snapshot.attachments) emptyList() else latest.attachments,
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled send never shows the delivery error.
            throw error
        } catch (error: Exception) {
            if (current(ticket)) {
                fail(copy("投递未确认，输入已保留，请刷新核实。", "Delivery is unconfirmed. Input is retained. Refresh to reconcile."))
            }
        }
    }
}
