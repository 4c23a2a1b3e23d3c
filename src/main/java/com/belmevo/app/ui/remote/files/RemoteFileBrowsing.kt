package com.belmevo.app.ui.remote.files

import java.io.File

/**
 * Paths are lists of segments relative to the given root.
 */
interface RemoteFileBrowsing {
    /** Lists the entries at [path] under [root]. */
    fun list(root: RemoteFileRoot, path: List<String>): RemoteFileListing
    /** Resolves the file at [path] under [root]. */
    fun resolveFile(root: RemoteFileRoot, path: List<String>): File
}
