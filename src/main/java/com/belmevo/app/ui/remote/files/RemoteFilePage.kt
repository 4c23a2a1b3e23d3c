/*
 * Holds one page of a remote directory listing.
 */
package com.belmevo.app.ui.remote.files

data class RemoteFilePage(
    val path: String,
    val entries: List<RemoteFileEntry>,
    val offset: Int,
    val total: Int,
) {
    val nextOffset: Int?
        get() {
            val next = offset + entries.size
            // Offset 50, 20 entries, total 70 gives null; an empty page also ends paging.
            return if (next < total && entries.isNotEmpty()) next else null
        }
}
