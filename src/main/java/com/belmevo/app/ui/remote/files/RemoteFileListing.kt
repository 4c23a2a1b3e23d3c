/*
 * Holds the entries listed at a path under a root, plus a truncation flag.
 */
package com.belmevo.app.ui.remote.files

data class RemoteFileListing(
    val root: RemoteFileRoot,
    val path: List<String>,
    val entries: List<RemoteFileEntry>,
    val truncated: Boolean,
)
