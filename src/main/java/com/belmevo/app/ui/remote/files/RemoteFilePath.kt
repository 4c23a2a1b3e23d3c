/*
 * Checks and rewrites slash-separated remote paths as plain strings, without touching any
 * filesystem.
 */
package com.belmevo.app.ui.remote.files

object RemoteFilePath {
    fun isValidWirePath(path: String): Boolean =
        path.isEmpty() || path.startsWith("/") && RemoteFileNaming.utf8Bytes(path) <= 4096 && '\u0000' !in path

    fun isValidRelative(rel: List<String>): Boolean =
        rel.size in 1..64 && rel.all { RemoteFileNaming.isValidWireName(it) }

    fun parent(path: String): String {
        // Empty, root or relative paths have no parent and give an empty string.
        if (path.length <= 1 || !path.startsWith("/")) return ""
        val normalized = path.removeSuffix("/")
        val idx = normalized.lastIndexOf('/')
        return when {
            idx < 0 -> ""
            // Example: "/a/" trims to "/a", whose only slash is at index 0, so its parent is root.
            idx == 0 -> "/"
            else -> normalized.substring(0, idx)
        }
    }

    fun appending(name: String, directory: String): String =
        if (directory.endsWith("/")) directory + name else "$directory/$name"

    fun lastComponent(path: String): String =
        path.trimEnd('/').substringAfterLast('/').ifEmpty { "/" }
}
