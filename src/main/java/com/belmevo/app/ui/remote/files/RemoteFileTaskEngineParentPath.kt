/*
 * Returns a path's parent, but empty for empty, rootTargets or legacyRoots paths, and for a "/"
 * parent when known capabilities lack canBrowseAnyPath.
 */
package com.belmevo.app.ui.remote.files

private fun RemoteFileTaskEngine.parentPath(path: String): String {
    if (path.isEmpty() || path in rootTargets || path in legacyRoots) {
        return ""
    }

    val parent = RemoteFilePath.parent(path)
    val current = mutableCapabilities.value
    return if (current != null && !current.canBrowseAnyPath && parent == "/") "" else parent
}
