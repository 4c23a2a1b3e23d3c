/*
 * Attaches one URI to the draft if the given scope is still active, rechecking identity and scope
 * after the suspending read before appending and saving.
 */
package com.belmevo.app.ui.dsh

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONArray

internal suspend fun DshStore.attachFromUri(
    expected: DshDraftScope?,
    uri: Uri,
) {
    val scope = expected ?: return
    if (scope != state.value.draftScope) return
    val identity = identity()
    try {
        val item =
            readAttachment(uri)
        if (!current(identity) || scope != state.value.draftScope) return
        val candidate = JSONArray(state.value.attachments + item)
        // A limit failure throws IllegalArgumentException, so it reaches the same refusal path as
        // a failed read; a stale identity gets no notice.
        require(DshPayloadLimit.accepts(candidate))
        mutable.update {
            it.copy(attachments = it.attachments + item)
        }
        saveDraft()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        if (current(identity)) {
            mutable.update {
                it.copy(notice = attachmentRefused())
            }
        }
    }
}
