/*
 * Attaches several URIs to the draft in order, appending each readable item whose combined
 * attachment JSON passes DshPayloadLimit and saving after each one; unreadable or oversized items
 * only set the refusal notice and the loop continues.
 */
package com.belmevo.app.ui.dsh

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONArray

internal suspend fun DshStore.attachAllFromUris(
    expected: DshDraftScope?,
    uris: List<Uri>,
    photos: Boolean,
) {
    val scope = expected ?: return
    if (scope != state.value.draftScope) return
    val identity = identity()
    uris.forEach { uri ->
        val item =
            try {
                readAttachment(uri, photos)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
        // Each read suspends, so identity or draft scope may change meanwhile; a mismatch ends the
        // whole batch, including items not yet read.
        if (
            !current(identity) ||
            scope != state.value.draftScope
        ) {
            return
        }
        val candidate = item?.let { current ->
            JSONArray(state.value.attachments + current)
        }
        if (item == null || candidate == null ||
            !DshPayloadLimit.accepts(candidate)
        ) {
            mutable.update {
                it.copy(notice = attachmentRefused())
            }
            return@forEach
        }
        mutable.update {
            it.copy(attachments = it.attachments + item)
        }
        saveDraft()
    }
}
