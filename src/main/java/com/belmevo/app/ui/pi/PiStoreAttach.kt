/*
 * Reads one URI into an attachment for the matching draft scope and skips the read when eight are
 * already held. The attachment is added only if the generation and scope are unchanged after the
 * read, and other failures report attachmentRefused.
 */
package com.belmevo.app.ui.pi

import android.net.Uri
import com.belmevo.app.ui.kimi.KimiDraftScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun PiStore.attach(expected: KimiDraftScope?, uri: Uri) {
    if (expected == null || expected != state.value.draftScope || state.value.attachments.size >= 8) return
    val generation = this.generation
    try {
        val attachment = readAttachment(uri)
        if (current(generation) && expected == state.value.draftScope) mutable.update { it.copy(attachments = it.attachments + attachment) }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        if (current(generation)) fail(attachmentRefused())
    }
}
