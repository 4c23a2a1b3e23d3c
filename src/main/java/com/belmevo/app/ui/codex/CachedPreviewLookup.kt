/*
 * Reads a preview from the disk cache and returns it with the time it was stored, or null when
 * nothing is cached.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.local.MediaFileCache
import com.belmevo.app.data.model.CCFilePreview

internal class CachedPreviewLookup(
    private val viewModel: CodexFilePreviewViewModel,
    private val ticket: MediaFileCache.Ticket,
    private val origin: String,
) {
    suspend operator fun invoke(): Pair<CCFilePreview, Long>? =
        viewModel.cache.disk.lookup(ticket, origin)?.let { (entry, file) ->
            runCatching {
                // The parsed preview's localPath is set to the cached file; a metadata parse
                // failure gives null instead of throwing.
                viewModel.gson.fromJson(entry.metadata, CCFilePreview::class.java).copy(localPath = file.path) to
                    entry.storedAt
            }.getOrNull()
        }
}
