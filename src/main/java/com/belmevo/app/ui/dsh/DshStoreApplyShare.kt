/*
 * Merges shared files and text into the dsh draft, rechecks that the draft has not moved on while
 * attachments load, and reports how far the share got.
 */
package com.belmevo.app.ui.dsh

import android.net.Uri
import com.belmevo.app.ui.share.ManagedShareResult
import com.belmevo.app.ui.share.ShareToAgentPolicy
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import java.util.concurrent.CancellationException

internal suspend fun DshStore.applyShareCoroutine(
    expected: DshDraftScope?,
    files: List<Uri?>,
    text: String,
    submit: Boolean,
): ManagedShareResult {
    // A missing or outdated scope, or a blank session, means the share targets a draft that is
    // gone.
    if (expected == null || expected != state.value.draftScope || state.value.sessionId.isBlank()) {
        return ManagedShareResult.STALE
    }
    val tag = identity()
    // A failed read leaves the list null so the files are refused; cancellation still propagates.
    val loaded = try {
        files.map { uri -> readAttachment(checkNotNull(uri) { "dsh_image_unavailable" }) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    // Reading can suspend, so the identity tag and scope are checked again before state is
    // touched.
    if (!current(tag) || expected != state.value.draftScope) return ManagedShareResult.STALE
    val current = state.value
    val plan = ShareToAgentPolicy.managedPlan(current.draft, current.attachments.size, text, submit, loaded != null)
    // An empty load skips the size check; otherwise the existing and new attachments together must
    // pass the payload limit.
    val accepted = loaded != null && (loaded.isEmpty() || DshPayloadLimit.accepts(JSONArray(current.attachments + loaded)))
    mutable.update {
        it.copy(
            draft = plan.draft,
            attachments = if (accepted) it.attachments + loaded.orEmpty() else it.attachments,
            error = if (accepted) it.error else attachmentRefused(),
        )
    }
    saveDraft()
    if (!accepted) return ManagedShareResult.FILES_REFUSED
    if (!submit) return ManagedShareResult.DRAFTED
    // Uses the snapshot from before the update, so canAct and busy are judged as they stood when
    // the draft was merged.
    if (!plan.autoSend || !current.canAct || current.busy) return ManagedShareResult.NOT_SENT
    send(expected)
    return ManagedShareResult.SENT
}
