package com.belmevo.app.ui.dsh

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

@Singleton
class DshStore @Inject internal constructor(
    private val accounts: AccountSubscriptionStore,
    private val drafts: DshDraftVault<JSONObject>,
) : DefaultLifecycleObserver {
    private val scope = CoroutineMain()
    private val mutable = MutableStateFlow(DshState())
    val state: StateFlow<DshState> = mutable
    private var projection: DshProjection? = null
    private var account: SubscriptionAccount? = null
    private var watch: Job? = null
    private var generation = 0L

    private fun attachResult(obj: JSONObject, isNew: Boolean) {
        val ref = obj.getJSONObject("ref")
        // A result whose ownerEpoch differs from the current state's throws here, before any draft
        // or session state is touched.
        check(ref.getString("ownerEpoch") == mutable.value.ownerEpoch)
        val id = ref.getString("sessionId")
        check(id.isNotBlank())
        // Captured before the switch. Only a new session receives it via bindDraft; an existing
        // one passes null.
        val promote = mutable.value.draftScope
        // Persists the outgoing conversation's draft while draftScope still names it.
        saveDraft()
        generation++
        watch?.cancel()
        projection = DshProjection(id, ref.getString("ownerEpoch"))
        mutable.update {
            it.copy(
                sessionId = id,
                paperReady = false,
                paperEvents = emptyList(),
                controls = emptyList(),
                sessionConfiguration = obj.optJSONObject("configuration") ?: JSONObject(),
                submissions = emptyList(),
                receipts = emptyMap(),
                activeOperationId = null,
                queuedOperationIds = emptySet(),
                issues = emptySet(),
                attachedSessionId = null,
                retryDelayMs = null,
                loadingOlder = false,
            )
        }
        bindDraft(if (isNew) promote else null)
    }

    fun history() = scope.launch {
        val ticket = identity()
        try {
            historyNow()
            // The live watch is started once and only while online.
            if (watch?.isActive == true || !mutable.value.online) return@launch
            val stream = identity()
            watch = scope.launch { watchHistory(stream) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled scope is not reported through fail.
            throw e
        } catch (e: Exception) {
            // Failures from a superseded request are dropped.
            if (current(ticket)) fail(e)
        }
    }

    internal suspend fun historyNow() {
        val current = projection ?: return
        val params = JSONObject()
        // Without a sequence number the whole history is requested; after that, only events after
        // lastSeq.
        if (current.lastSeq > 0) params.put("sinceSeq", current.lastSeq)
        val obj = rpc("history", params) as JSONObject
        // A session switch during the call leaves `current` detached, and a rejected restore is
        // treated the same way; both surface as a stale-history failure.
        if (current !== projection || !current.restore(obj)) throw IllegalStateException("dsh_history_stale")
        mutable.update { it.copy(loadingOlder = false) }
        publish()
        reconcileSends()
        savePaper()
    }

    fun older() = scope.launch {
        val ticket = identity()
        val current = projection ?: return@launch
        // A null beforeSeq means there is no older page to ask for.
        val before = current.beforeSeq ?: return@launch
        try {
            val obj = JSONObject().put("beforeSeq", before).put("limit", 240)
            val older = rpc("history", obj) as JSONObject
            // The page is applied only if the request is still current, the projection is
            // unchanged and it accepts the page; otherwise it is discarded without error.
            if (current(ticket) && current === projection && current.page(older)) {
                publish()
                savePaper()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current(ticket)) fail(e)
        }
    }

    private fun recordReceipt(id: String, incoming: String): String {
        val diagnostic = mutable.value.receipts[id]
        var receipt = DshReceipt.merge(diagnostic, incoming)
        // A non-null receipt returned by the projection replaces the merged one.
        projection?.let { current -> current.recordReceipt(id, receipt)?.also { receipt = it } }
        mutable.update { it.copy(receipts = it.receipts + (id to receipt)) }
        return receipt
    }

    internal fun publish() {
        val current = projection ?: return
        // Pending submissions whose operationId appears in a user_message_chunk event are removed.
        // Blank ids are skipped, so submissions without an id stay.
        val aggregates = current.events.mapNotNull {
            it.optJSONObject("payload")
                ?.optJSONObject("notification")
                ?.optJSONObject("update")
                ?.takeIf { update -> update.optString("sessionUpdate") == "user_message_chunk" }
                ?.optString("operationId")?.takeIf(String::isNotBlank)
        }.toSet()
        mutable.update { state ->
            state.copy(
                paperReady = current.observationReady,
                activeOperationId = current.activeOperationId,
                queuedOperationIds = current.queuedOperationIds,
                sessionConfiguration = current.configuration,
                paperEvents = current.events,
                submissions = state.submissions.filterNot { it.optString("operationId") in aggregates },
                receipts = state.receipts + current.receipts,
                hasMoreBefore = current.hasMoreBefore,
                historyComplete = current.historyComplete,
                controls = current.controls,
            )
        }
    }

    fun draft(value: String, expected: DshDraftScope?) {
        val current = expected ?: return
        // Input is ignored after a conversation or account switch.
        if (current != mutable.value.draftScope || account != (accounts.state.value as AccountSubscriptionState).account) return
        mutable.update { it.copy(draft = value) }
        saveDraft()
    }

    fun composerVoiceDraft(
        value: String,
        expected: DshCommandIdentity,
        expectedDraft: String? = null,
    ): Boolean {
        // The draft comparison applies only when expectedDraft is given, because && binds tighter
        // than ||.
        if (!current(expected) || mutable.value.draftScope == null || expectedDraft != null && mutable.value.draft != expectedDraft) return false
        mutable.update { it.copy(draft = value) }
        saveDraft()
        return true
    }

    // Appends dictated text to the stored draft of the decoded target, which need not be the open conversation.
    suspend fun appendVoiceDraft(text: String, target: String) = withContext(Dispatchers.Main.immediate) {
        val actor = account?.userId ?: return@withContext false
        if (account != (accounts.state.value as AccountSubscriptionState).account) return@withContext false
        val decoded = DshVoiceTarget.decode(target, actor) ?: return@withContext false
        // Saving first lets the load below see unsaved text when the target is the open
        // conversation.
        saveDraft()
        val current = drafts.load(decoded)
        val next = current.copy(
            text = current.text.let { it + if (it.isBlank()) text else "\n$text" },
        )
        drafts.save(decoded, next)
        if (decoded == mutable.value.draftScope) {
            mutable.update { it.copy(draft = next.text) }
            savePaper()
        }
        true
    }
}
