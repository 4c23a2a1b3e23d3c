package com.belmevo.app.ui.remote.files

import java.io.File

/** Resolve [path] under [root] to a file, capturing any failure in the result. */
internal fun resolveFile(browsing: RemoteFileBrowsing, root: RemoteFileRoot, path: List<String>): Result<File> = runCatching {
    // Any throw from resolving is returned as a failed Result instead.
    browsing.resolveFile(root, path)
}
