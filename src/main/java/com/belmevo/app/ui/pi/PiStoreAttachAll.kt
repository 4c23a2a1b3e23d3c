/*
 * Reads URIs one at a time into attachments for the matching draft scope, passing the current
 * attachment count as the index. A failed read shows an error and skips that file, while a stale
 * generation or scope ends the loop.
 */
package com.belmevo.app.ui.pi

import android.net.Uri
import com.belmevo.app.ui.kimi.KimiDraftScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun PiStore.attachAll(
    expected: KimiDraftScope?,
    uris: List<Uri>,
    photos: Boolean,
) {
    if (expected == null || expected != state.value.draftScope) return
    val generation = this.generation
    for (uri in uris) {
        val attachment = try {
            val index = state.value.attachments.size
            readAttachment(uri, photos, index)
        } catch (error: CancellationException) {
            throw error
        } catch (it: Exception) {
            if (current(generation)) {
                fail(
                    if (it.message == "pi_pdf_text_unavailable") {
                        copy(
                            "无法提取这份 PDF 的文字。可改传原始文本或页面图片。",
                            "No readable text could be extracted from this PDF. Attach the source text or page images.",
                        )
                    } else {
                        attachmentRefused()
                    },
                )
            }
            null
        }
        if (!current(generation) || expected != state.value.draftScope) return
        // Files read after eight attachments are held are dropped silently, whereas attach refuses
        // before reading.
        if (attachment != null && state.value.attachments.size < 8) {
            mutable.update { it.copy(attachments = it.attachments + attachment) }
        }
    }
}
