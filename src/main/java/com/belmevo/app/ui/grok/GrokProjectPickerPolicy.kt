/*
 * Holds stateless path and list rules for a project picker. It handles both slash styles when
 * normalizing, naming and splitting paths into breadcrumbs. It picks which source to show, ranks
 * recent records, and filters pinned and recent sections by a query.
 */
package com.belmevo.app.ui.grok

object GrokProjectPickerPolicy {
    data class Breadcrumb(val name: String, val path: String)
    data class Sections(val pinned: List<String>, val recent: List<String>)
    // UNC paths and drive-letter paths use backslashes, everything else forward slashes
    private fun separator(path: String) = if (path.startsWith("\\\\") || path.length >= 3 && path.substring(1).startsWith(":\\")) "\\" else "/"
    // Strips trailing separators, but keeps a drive root such as "C:\"
    fun normalized(path: String): String { var value = path; while (value.length > 1 && value.endsWith(separator(path)) && !(value.length == 3 && value[1] == ':')) value = value.dropLast(1); return value }
    /**
     * Takes the last non-empty segment of the normalized path, so "C:\" gives "C:"; "/" has none
     * and falls back to the raw path.
     */
    fun name(path: String) = normalized(path).split(separator(path)).lastOrNull { it.isNotEmpty() } ?: path
    /**
     * An explicit preference wins, then a lone record source; saved is kept only if no record has
     * a source or it matches one, so sources {a,b} with saved "c" give "".
     */
    fun resolveSource(preferred: String?, saved: String?, rows: List<GrokProjectRecord>): String {
        if (!preferred.isNullOrEmpty()) return preferred
        val sources = rows.map { it.source }.filter(String::isNotEmpty).toSet()
        return when {
            sources.size == 1 -> sources.first()
            !saved.isNullOrEmpty() && (sources.isEmpty() || saved in sources) -> saved
            else -> ""
        }
    }
    /**
     * Sorts newest first with ties by path, and normalizes before deduping so "/a/" and "/a" merge
     * into the newer one; keeps at most 50.
     */
    fun ranked(rows: List<GrokProjectRecord>, source: String) =
        rows.filter { it.source == source && it.path.isNotEmpty() }
            .sortedWith(compareByDescending<GrokProjectRecord> { it.usedAt }.thenBy { it.path })
            .map { it.copy(path = normalized(it.path)) }
            .distinctBy { it.path }
            .take(50)
    /**
     * The current directory is never listed; a blank query keeps everything, and recent excludes
     * anything already pinned.
     */
    fun sections(snapshot: GrokProjectSnapshot, current: String?, query: String): Sections {
        val cwd = current?.let(::normalized); val trimmed = query.trim()
        fun keep(path: String) = path != cwd && path.contains(trimmed, ignoreCase = true)
        return Sections(snapshot.pinned.filter(::keep), snapshot.projects.map { it.path }.filter { !snapshot.pinned.contains(it) && keep(it) })
    }
    /**
     * "/home/u" gives "/", "/home", "/home/u"; "C:\Users" gives "C:\" then "C:\Users", since an
     * empty base takes the part plus a separator.
     */
    fun breadcrumbs(path: String): List<Breadcrumb> {
        if (path.isEmpty()) return emptyList()
        val sep = separator(path); var base = if (sep == "\\") "" else "/"
        val crumbs = mutableListOf<Breadcrumb>(); if (sep != "\\") crumbs += Breadcrumb("/", "/")
        val parts = path.split(sep).filter(String::isNotEmpty).toMutableList()
        // The server and share of a UNC path form a single crumb.
        if (path.startsWith("\\\\") && parts.size >= 2) { base = "\\\\" + parts.removeAt(0) + "\\" + parts.removeAt(0); crumbs += Breadcrumb(base, base) }
        parts.forEach { part ->
            base = if (base.isEmpty()) part + sep else if (base.endsWith(sep)) base + part else base + sep + part
            crumbs += Breadcrumb(part, base)
        }
        return crumbs
    }
}
