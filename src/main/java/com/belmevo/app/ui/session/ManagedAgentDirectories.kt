/*
 * Turns a JSON directory-listing result into a CCDirListing and works out each directory's parent
 * so the user can step upward. listing checks the top-level path and entries, drops malformed or
 * repeated entries, sorts by name and calls parent for the upward link. parent first turns
 * backslashes into slashes, then handles plain slash paths, drive letters and paths that begin
 * with a double slash.
 */
package com.belmevo.app.ui.session

import com.belmevo.app.data.remote.QuanemexCloudAPI
import org.json.JSONObject

object ManagedAgentDirectories {
    fun listing(result: JSONObject): QuanemexCloudAPI.CCDirListing? {
        val path = (result.opt("path") as? String)
            ?.takeIf { it.isNotEmpty() } ?: return null
        val entries = result.optJSONArray("entries") ?: return null
        val seenPaths = mutableSetOf<String>()
        val parsed = (0 until entries.length())
            .mapNotNull { index -> entries.optJSONObject(index) }
            .mapNotNull { entry ->
                val name = entry.opt("name") as? String ?: return@mapNotNull null
                // seenPaths.add runs only for non-empty paths, so the first entry with a given
                // path is kept and later duplicates are dropped.
                val entryPath = (entry.opt("path") as? String)
                    ?.takeIf { it.isNotEmpty() && seenPaths.add(it) }
                    ?: return@mapNotNull null
                QuanemexCloudAPI.CCDirEntry(name = name, path = entryPath)
            }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        return QuanemexCloudAPI.CCDirListing(
            path = path,
            parent = parent(path),
            entries = parsed,
        )
    }

    fun parent(directory: String): String? {
        val normalized = directory.replace('\\', '/')
        // Roots have no parent: "/" itself, or a drive root such as "C:\" once it becomes "C:/".
        if (normalized == "/" || (normalized.length == 3 && normalized.endsWith(":/"))) {
            return null
        }
        if (normalized.startsWith("//")) {
            // For "//host/share" there are 2 non-empty segments, so it counts as a root and gets
            // null.
            val depth = normalized.split('/').count { it.isNotEmpty() }
            if (depth <= 2) return null
        }
        val trimmed = if (normalized.endsWith("/")) normalized.dropLast(1) else normalized
        val slash = trimmed.lastIndexOf('/')
        if (slash < 0) return null
        val parent = trimmed.substring(startIndex = 0, endIndex = slash)
        return when {
            parent.isEmpty() -> "/"
            // "C:/dir" gives parent "C:", which is turned back into the drive root "C:/".
            parent.endsWith(":") -> "$parent/"
            else -> parent
        }
    }
}
