/*
 * Hands a staged file to the disk cache under the ticket and origin, with a display name, MIME
 * type, engine and the preview serialized to JSON as metadata.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.local.MediaFileCache
import com.belmevo.app.data.model.CCFilePreview
import java.io.File
import kotlin.jvm.internal.Ref

internal class AdoptStagedFile(
    private val viewModel: CodexFilePreviewViewModel,
    private val ticket: MediaFileCache.Ticket,
    private val origin: String,
    private val fresh: Ref.ObjectRef<CCFilePreview>,
    private val path: String,
    private val engine: String,
    private val staged: Ref.ObjectRef<File?>,
) {
    /**
     * Falls back to the path's last segment for the name, e.g. "docs/a.txt" gives "a.txt", and to
     * application/octet-stream for the type; staged.element must be non-null or !! throws.
     */
    suspend operator fun invoke(): File? =
        viewModel.cache.disk.adopt(
            ticket,
            origin,
            fresh.element.name ?: path.substringAfterLast('/'),
            fresh.element.mimeType ?: "application/octet-stream",
            engine,
            staged.element!!,
            viewModel.gson.toJson(fresh.element),
        )
}
