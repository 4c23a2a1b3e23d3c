/*
 * Puts shared text and files into the current draft and reports how that went. The share must
 * match the live draft scope and have a non-blank session. Because reading files suspends, the
 * generation and scope are checked again after the reads. A size limit decides whether the files
 * are added or refused. A policy plan sets the new draft, and a send happens only when requested,
 * planned and ready.
 */
package com.belmevo.app.ui.kimi

import android.net.Uri
import com.belmevo.app.ui.share.ManagedShareResult
import com.belmevo.app.ui.share.ShareToAgentPolicy
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class ShareApplier(
    private val expectedScope: KimiDraftScope?,
    private val store: KimiStore,
    private val files: List<Uri?>,
    private val text: String,
    private val send: Boolean
) {
    suspend fun run(): ManagedShareResult {
        if (
            expectedScope == null ||
            expectedScope != store.state.value.draftScope ||
            store.state.value.sessionId.isBlank()
        ) return ManagedShareResult.STALE
        // Captured before the suspending reads, so any change while they run turns the result into
        // STALE.
        val generation = store.generation
        // A failed read leaves the files out; cancellation still propagates
        val encoded = try {
            files.map { uri -> store.readAttachment(uri ?: error("attachment_unavailable")) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (!store.current(generation) || expectedScope != store.state.value.draftScope) {
            return ManagedShareResult.STALE
        }
        val value = store.state.value
        // The limit covers the new text part plus the existing and new attachments together. A
        // failed read, including a null Uri, counts as not fitting, so the whole batch is refused.
        val attachmentsFit = encoded != null && KimiPayloadLimit.accepts(
            JSONArray(
                listOf(JSONObject().put("type", "text").put("text", text)) +
                    value.attachments +
                    encoded
            )
        )
        val plan = ShareToAgentPolicy.managedPlan(
            value.draft,
            value.attachments.size,
            text,
            send,
            attachmentsFit
        )
        // The draft always takes the plan's value, even when the files are refused.
        store.mutable.update {
            it.copy(
                draft = plan.draft,
                attachments = if (attachmentsFit) it.attachments + encoded.orEmpty() else it.attachments,
                error = if (attachmentsFit) it.error else store.attachmentRefused()
            )
        }
        if (!attachmentsFit) return ManagedShareResult.FILES_REFUSED
        if (!send) return ManagedShareResult.DRAFTED
        // Readiness comes from the snapshot taken before the update, not from the updated state.
        val ready = value.canAct && !value.busy
        return if (plan.autoSend && ready) {
            store.send(expectedScope)
            ManagedShareResult.SENT
        } else {
            ManagedShareResult.NOT_SENT
        }
    }
}
