/*
 * Merges shared files and text into the matching draft, then may send it. Files are read first,
 * the scope and generation are checked again, and ShareToAgentPolicy plans the draft and the
 * auto-send choice.
 */
package com.belmevo.app.ui.pi

import android.net.Uri
import com.belmevo.app.ui.kimi.KimiDraftScope
import com.belmevo.app.ui.share.ManagedShareResult
import com.belmevo.app.ui.share.ShareToAgentPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun PiStore.applyShare(
    expected: KimiDraftScope?,
    files: List<Uri?>,
    text: String,
    requestAutoSend: Boolean,
): ManagedShareResult {
    // A share is stale without a matching scope, or when there is neither a ref nor a newCwd to
    // target.
    if (expected == null || expected != state.value.draftScope ||
        (state.value.ref == null && state.value.newCwd == null)
    ) {
        return ManagedShareResult.STALE
    }
    val generation = this.generation
    // Any null URI or read failure makes the whole batch null, so files are accepted all or none;
    // cancellation is rethrown.
    val attachments = try {
        files.map { uri ->
            readAttachment(checkNotNull(uri) { "pi_media_unavailable" })
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }
    if (!current(generation) || expected != state.value.draftScope) {
        return ManagedShareResult.STALE
    }
    val before = state.value
    // The cap of eight includes attachments already held: 5 held plus 3 shared is accepted, but 5
    // plus 4 is refused.
    val accepted = attachments != null &&
        before.attachments.size + attachments.size <= 8
    val plan = ShareToAgentPolicy.managedPlan(
        before.draft,
        before.attachments.size,
        text,
        requestAutoSend,
        accepted,
    )
    mutable.update {
        it.copy(
            draft = plan.draft,
            attachments = it.attachments +
                if (accepted) attachments.orEmpty() else emptyList<JSONObject>(),
            error = if (accepted) it.error else attachmentRefused(),
        )
    }
    if (!accepted) return ManagedShareResult.FILES_REFUSED
    if (!requestAutoSend) return ManagedShareResult.DRAFTED
    // canSend comes from the state captured before this update.
    if (!plan.autoSend || !before.canSend) return ManagedShareResult.NOT_SENT
    send()
    return ManagedShareResult.SENT
}
