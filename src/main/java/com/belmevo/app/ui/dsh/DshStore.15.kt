package com.belmevo.app.ui.dsh

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.remote.DshOperationException
import com.belmevo.app.data.subscription.SubscriptionAccount
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class DshStore @Inject constructor(
    private var account: SubscriptionAccount,
    private val disk: DshPaperDisk,
    private val drafts: DshDraftVault<JSONObject>,
    private val readingPositions: DshReadPositions,
) : DefaultLifecycleObserver {
    private val mutable = MutableStateFlow(DshState())
    val state: StateFlow<DshState> = mutable
    private var setup: Setup? = null
    var projection: DshProjection? = null
        private set
    private var channel: String? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs in this scope.
     */
    internal val scope: CoroutineScope = CoroutineScope(CoroutineName("com.belmevo.app.DshStore") + SupervisorJob() + Dispatchers.Default)

    private data class Setup(val id: String, val channel: String, val owner: String, val isNew: Boolean)

    // Pages archived events into the projection only while it is still the current, empty one.
    private suspend fun restoreArchivedPaper(ticket: DshCommandIdentity) {
        val owner = account.userId ?: return
        val projection = this.projection ?: return
        val record = withContext(Dispatchers.IO) {
            disk.read(owner, historyKey(ticket.device, ticket.ownerEpoch, ticket.session))
        } ?: return
        // The record was read off-thread, so a newer load may have replaced the projection or
        // filled it meanwhile; paging only into the same, still-empty projection for a matching
        // session and epoch keeps stale archives from mixing in.
        if (
            current(ticket) &&
                projection === this.projection &&
                projection.events.isEmpty() &&
                record.optString("sessionId") == ticket.session &&
                record.optString("ownerEpoch") == ticket.ownerEpoch
        ) {
            val events = record.optJSONArray("events")?.objects().orEmpty()
            // With no archived events nothing is paged and the archived flag stays as it was.
            if (events.isEmpty()) return
            projection.page(
                JSONObject()
                    .put("ref", JSONObject().put("sessionId", ticket.session).put("ownerEpoch", ticket.ownerEpoch))
                    .put("events", JSONArray(events)),
            )
            mutable.update { it.copy(events = projection.events, archived = true) }
        }
    }

    private suspend fun restorePaper(ticket: Long) {
        val owner = account.userId ?: return
        val device = state.value.deviceId
        val paper = withContext(Dispatchers.IO) { disk.read(owner, device) } ?: return
        // Drops the result if another restore began while the disk read was running.
        if (!current(ticket)) return
        mutable.update {
            it.copy(
                sessionId = paper.optString("sessionId"),
                ownerEpoch = paper.optString("ownerEpoch"),
                events = paper.optJSONArray("events")?.objects().orEmpty(),
                submissions = paper.optJSONArray("submissions")?.objects().orEmpty(),
                receipts = paper.optJSONObject("receipts")
                    ?.let { receipts -> receipts.keys().asSequence().associateWith { key -> receipts.optString(key) } }
                    .orEmpty(),
                configuration = paper.optJSONObject("configuration") ?: JSONObject(),
            )
        }
        val paperScope = currentPaperScope()
        // A locally saved reading position wins; the paper's copy is used only when none exists
        // yet.
        if (paperScope != null && readingPositions.load(paperScope) == null) {
            DshReadPosition.fromJson(paper.optJSONObject("reading"))?.let { readingPositions.save(paperScope, it) }
        }
        // The draft scope is read from state after binding, so binding has to come first.
        bindDraft()
        val draftScope = state.value.draftScope
        // Seed an empty local draft from the stored paper.
        if (draftScope != null && drafts.load(draftScope).isEmpty()) {
            drafts.save(
                draftScope,
                DshDraft(paper.optString("draft"), paper.optJSONArray("attachments")?.objects().orEmpty()),
            )
            // Rebinds so state reflects the draft just seeded.
            bindDraft()
        }
        // org.json's optString gives "" for a missing key, so a paper without both ids leaves the
        // current projection untouched.
        if (state.value.sessionId.isNotBlank() && state.value.ownerEpoch.isNotBlank()) {
            val projection = DshProjection(state.value.sessionId, state.value.ownerEpoch)
            this.projection = projection
            projection.page(
                JSONObject()
                    .put("ref", JSONObject().put("sessionId", state.value.sessionId).put("ownerEpoch", state.value.ownerEpoch))
                    .put("events", JSONArray(state.value.events)),
            )
        }
    }

    fun fail(error: Exception? = null) {
        mutable.update { state ->
            state.copy(
                message = when {
                    // Order matters: a definite rejection outranks a pending setup, which outranks
                    // an unconfirmed delivery; anything else gets the generic message.
                    error is DshOperationException && error.definitivelyRejected -> copy(
                        "\u7535\u8111\u62d2\u7edd\u4e86\u6b64\u64cd\u4f5c\u3002\u8bf7\u68c0\u67e5\u4f1a\u8bdd\u540e\u91cd\u8bd5",
                        "The computer rejected this operation. Check the conversation before trying again.",
                    )
                    state.setupPending -> copy(
                        "\u4f1a\u8bdd\u64cd\u4f5c\u5c1a\u672a\u786e\u8ba4\u3002\u8bf7\u5237\u65b0\u6838\u5b9e\uff0c\u4e0d\u4f1a\u81ea\u52a8\u91cd\u653e",
                        "Conversation operation is unconfirmed. Refresh to reconcile; it will not be replayed.",
                    )
                    state.unconfirmed -> copy(
                        "\u6295\u9012\u5c1a\u672a\u786e\u8ba4\uff0c\u8f93\u5165\u5df2\u4fdd\u7559\u3002\u8bf7\u5237\u65b0\u6838\u5b9e",
                        "Delivery is unconfirmed; input is preserved. Refresh to check it.",
                    )
                    else -> copy(
                        "\u64cd\u4f5c\u672a\u5b8c\u6210\u3002\u8bf7\u5237\u65b0\u6838\u5b9e\u7535\u8111\u548c\u4f1a\u8bdd\u72b6\u6001",
                        "Operation did not complete. Refresh to verify the computer and conversation.",
                    )
                },
            )
        }
    }
}
