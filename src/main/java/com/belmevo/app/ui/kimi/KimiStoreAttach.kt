/*
 * Adds one attachment read from a URI to the draft, but only while the given draft scope is still
 * the active one and the store generation has not moved on. A read failure is reported as refused
 * under the same check.
 */
package com.belmevo.app.ui.kimi

import android.net.Uri

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal suspend fun KimiStore.attachOne(expectedScope: KimiDraftScope?, uri: Uri) {
    if (expectedScope == null || expectedScope != state.value.draftScope) return
    // Snapshot of the generation taken before the read, so current(value) can tell whether the
    // store moved on while reading.
    val value = generation
    try {
        val item = readAttachment(uri)
        // Drop the result if the store moved on or the draft changed while reading.
        if (current(value) && expectedScope == state.value.draftScope) {
            mutable.update { it.copy(attachments = it.attachments + item) }
        }
    } catch (failure: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of showing a refused
        // error.
        throw failure
    } catch (failure: Exception) {
        if (current(value) && expectedScope == state.value.draftScope) {
            mutable.update { it.copy(error = attachmentRefused()) }
        }
    }
}
