/*
 * Reads a batch of URIs one at a time, adding each result to the draft only if the whole
 * attachment set still fits the payload limit. A failed read or an oversized item sets the refused
 * error and the loop goes on. A stale generation or a changed scope ends the batch early, and
 * items already added are kept.
 */
package com.belmevo.app.ui.kimi

import android.net.Uri

import com.belmevo.app.ui.chat.ManagedAgentAttachmentPolicy

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun KimiStore.attachAll(
    expectedScope: KimiDraftScope?,
    uris: List<Uri>,
    photos: Boolean,
) {
    if (expectedScope == null || expectedScope != state.value.draftScope) return
    val value = generation
    for (uri in uris) {
        val item: JSONObject? = try {
            readAttachment(uri, photos)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // A failed read becomes null, so that item is refused rather than ending the batch.
            null
        }
        // Returns rather than skipping, so no later URI is read once the draft is stale.
        if (!current(value) || expectedScope != state.value.draftScope) return
        // An attachment is only kept if the whole set still fits the payload limit.
        val fits = item != null && KimiPayloadLimit.accepts(
            JSONArray(
                (state.value.attachments + item).map(ManagedAgentAttachmentPolicy::wire),
            ),
        )
        // Refusing one item does not stop later, smaller items from being added.
        mutable.update {
            if (fits) {
                it.copy(
                    attachments = it.attachments + requireNotNull(item),
                )
            } else {
                it.copy(error = attachmentRefused())
            }
        }
    }
}
