package com.belmevo.app.ui.cc

/**
 * Pure presentation policy for the agent folder browser sheet. Decides the
 * header crumbs / last-path title, the connection banner (a listing available,
 * live or cached → no banner; nothing listed but something visible or recent
 * → "cannot open folder"; nothing listed and nothing to show → bridge
 * offline), and the saved-project recent-cwd display labels (basename +
 * parent folder, and on a basename collision the parent folder that
 * distinguishes them).
 *
 * All functions are pure (no Android / compose deps) so the home-rooted
 * navigation, the banner choice, and the label rules are unit-testable
 * without rendering the tree.
 */
object AgentFolderBrowserPolicy {

    /** Default cap on the number of recent-cwd rows shown. */
    const val recentLimit: Int = 5

    /**
     * Connection-banner state for the sheet.
     *
     * [CannotOpenFolder] is used when nothing could be listed but a tree or
     * recent rows are still visible; [BridgeOffline] when there is nothing to show.
     */
    enum class Banner { None, CannotOpenFolder, BridgeOffline }

    /** One breadcrumb segment: a clickable [label] (null for the home segment) that navigates to [path]. */
    data class Crumb(val label: String?, val path: String)

    /** A recent-cwd chip's display labels: a [title] and a [subtitle]. */
    data class RecentLabel(val title: String, val subtitle: String)

    /**
     * The home-root listing is active when [currentPath] equals [homePath].
     * No [homePath] yet means the first listing is still in flight, so an
     * empty [currentPath] is treated as home.
     */
    fun isHome(homePath: String?, currentPath: String): Boolean =
        if (homePath != null) currentPath == homePath else currentPath.isEmpty()

    /**
     * What to show in the sheet's connection slot. Precedence:
     *  - a listing is available ([listedSuccessfully] live, or [hasCachedListing]),
     *    or [isRefreshingPaintedPath] → [Banner.None].
     *  - nothing listed and nothing visible or recent to show → [Banner.BridgeOffline].
     *  - nothing listed but something visible/recent exists → [Banner.CannotOpenFolder].
     */
    fun banner(
        listedSuccessfully: Boolean,
        hasCachedListing: Boolean,
        hasVisibleTree: Boolean,
        recentCount: Int,
        /**
         * The previous path is still painted while the newly requested path has
         * not settled; a transient refresh is not an offline verdict.
         */
        isRefreshingPaintedPath: Boolean = false,
    ): Banner =
        when {
            /**
             * A cached listing suppresses the banner even when the live listing failed, because
             * the tree can still be browsed from the cache.
             */
            listedSuccessfully || hasCachedListing -> Banner.None
            /**
             * This is checked before the offline and cannot-open cases, so a path switch in
             * progress never flashes an error over the still-painted tree.
             */
            isRefreshingPaintedPath -> Banner.None
            /**
             * A zero or negative recent count both mean "nothing recent to show".
             */
            !hasVisibleTree && recentCount <= 0 -> Banner.BridgeOffline
            else -> Banner.CannotOpenFolder
        }

    /**
     * The saved-project recent-cwd rows shown in the sheet. Blank and obviously
     * bad locations — the Unix filesystem root, temp directories, and anything
     * under a /var/folders path — are hidden; everything else is trimmed and
     * de-duplicated, preserving input order, stopping once [limit] rows are
     * collected.
     */
    fun visibleRecents(cwds: List<String>, limit: Int = recentLimit): List<String> {
        // Insertion-ordered set: it keeps the first occurrence and drops later duplicates after
        // trimming, so " /a" and "/a" become one row.
        val seen = LinkedHashSet<String>()
        for (cwd in cwds) {
            val trimmed = cwd.trim()
            if (trimmed.isEmpty() || !isUsableRecent(trimmed)) continue
            seen.add(trimmed)
            // A duplicate does not grow the set, so it never uses up one of the [limit] slots.
            if (seen.size == limit) break
        }
        return seen.toList()
    }

    /** Whether a recent-cwd path is a reasonable place to offer opening a folder at. */
    private fun isUsableRecent(path: String): Boolean {
        if (path == "/") return false
        // These are exact matches only; a subfolder such as /tmp/work is still offered.
        if (path in setOf("/tmp", "/private/tmp", "/var/tmp", "/private/var/tmp")) return false
        // This matches the segment at any depth, e.g. /private/var/folders/ab/T.
        if (path.contains("/var/folders/")) return false
        return true
    }

    /**
     * Breadcrumb segments for [currentPath], **rooted at home** when [homePath]
     * is a proper ancestor of the current path — the home segment (label null,
     * path [homePath]) comes first, then only the components between home and
     * the current folder follow. Falls back to the absolute ancestor walk when
     * [homePath] is null, equal to, or unrelated to the path.
     */
    fun breadcrumbs(currentPath: String, homePath: String?): List<Crumb> {
        if (currentPath.isEmpty()) return emptyList()
        val ancestors = ancestors(currentPath)
        // [ancestors] are proper ancestors, so a home equal to the current path could never be
        // found; it uses the absolute walk instead.
        val rooted = if (homePath != null && homePath != currentPath) {
            // Exact string match. Example: home /home/u and current /home/u/a/b give ancestors [/,
            // /home, /home/u, /home/u/a], rooted = 2, so the crumbs are home and then "a".
            ancestors.indexOf(homePath)
        } else {
            -1
        }
        if (homePath != null && rooted >= 0) {
            return buildList {
                add(Crumb(label = null, path = homePath)) // home segment
                ancestors.drop(rooted + 1).forEach { add(Crumb(lastComponent(it), it)) }
            }
        }
        // The current folder itself is never a crumb; the root "/" labels as "/" because
        // [lastComponent] returns the path when it has no components.
        return ancestors.map { Crumb(lastComponent(it), it) }
    }

    /**
     * The sheet header's "last path" title: the current folder's basename, or
     * null when the current path is the home root or nothing is open.
     */
    fun title(currentPath: String, homePath: String?): String? {
        if (currentPath.isEmpty() || currentPath == homePath) return null
        return lastComponent(currentPath)
    }

    /**
     * The recent-cwd chips' display labels. Each [RecentLabel.title] is the raw
     * basename; its [RecentLabel.subtitle] is the parent folder's
     * tilde-abbreviated path. When two or more recents share a basename:
     *   - the group's shortest path keeps the plain basename + parent labels;
     *   - every other colliding row titles as its parent folder's basename,
     *     with `basename · grandparent` (grandparent tilde-abbreviated) as the
     *     subtitle.
     * Non-colliding rows, and rows without a parent, use the plain labels.
     */
    fun recentLabels(recents: List<String>, homePath: String?): List<RecentLabel> {
        // How many recents share each basename.
        val countByBasename = recents.groupingBy { lastComponent(it) }.eachCount()
        // The shortest path per basename (first one wins on ties).
        val canonicalParentByBasename = recents
            .groupBy { lastComponent(it) }
            .mapValues { (_, paths) -> paths.minByOrNull { it.length } }

        // Example: recents /b/app and /a/x/app. The shorter /b/app gets ("app", "/b"), and
        // /a/x/app gets ("x", "app · /a").
        return recents.map { path ->
            val basename = lastComponent(path)
            // This is null only when there is no ancestor, e.g. "/" or a bare drive "C:\"; such
            // rows always take the plain labels.
            val parentPath = ancestors(path).lastOrNull()
            val colliding = (countByBasename[basename] ?: 0) > 1
            if (!colliding || canonicalParentByBasename[basename] == path || parentPath == null) {
                // Raw basename + the parent folder's tilde-abbreviated path.
                RecentLabel(basename, parentPath?.let { abbreviate(it, homePath) } ?: "")
            } else {
                // Colliding, longer row: title carries the distinguishing
                // parent folder, subtitle the basename and grandparent.
                val grandParentPath = ancestors(parentPath).lastOrNull()
                // Without a grandparent the subtitle is just the basename, because null is dropped
                // by listOfNotNull.
                val grandParentLabel = grandParentPath?.let { abbreviate(it, homePath) }
                RecentLabel(
                    title = lastComponent(parentPath),
                    subtitle = listOfNotNull(basename, grandParentLabel).joinToString(" · "),
                )
            }
        }
    }

    /**
     * A listing that succeeded but returned zero entries at a non-home path
     * should say the folder is empty instead of silently offering nothing.
     */
    fun showEmptyFolder(listedSuccessfully: Boolean, isHome: Boolean, entriesEmpty: Boolean): Boolean =
        listedSuccessfully && !isHome && entriesEmpty

    /** The recent-projects section is shown only on the home view and only when there are recents. */
    fun showRecentProjects(isHome: Boolean, recentCount: Int): Boolean =
        isHome && recentCount > 0

    /**
     * Tilde-abbreviate an absolute [path] under [homePath]: [homePath] itself
     * renders as `~` and anything under it as `~<relative tail>` (separator-aware).
     * Paths outside home, or when [homePath] is unknown or empty, are returned
     * unchanged.
     */
    fun abbreviate(path: String, homePath: String?): String {
        if (homePath == null || homePath.isEmpty()) return path
        if (path == homePath) return "~"
        val sep = separator(homePath)
        // The separator check keeps home /home/u from abbreviating /home/user2. Example:
        // /home/u/src becomes ~/src.
        return if (path.startsWith(homePath + sep)) {
            "~" + path.substring(homePath.length)
        } else {
            path
        }
    }

    /** `\\` only for a Windows-ish path (no leading `/`, contains `\`); `/` otherwise. */
    private fun separator(path: String): String =
        if (!path.startsWith("/") && path.contains('\\')) "\\" else "/"

    /** Basename of [path]: its last non-empty separator-delimited component. */
    internal fun lastComponent(path: String): String {
        // The separator is detected from this path alone, so mixed-style paths split on one kind
        // only.
        val sep = separator(path)
        val parts = path.split(sep).filter { it.isNotEmpty() }
        return when {
            // The path has no components (e.g. "/"), so it is returned whole.
            parts.isEmpty() -> path
            // A bare drive such as "C:\" keeps its separator and labels as "C:\" rather than "C:".
            parts.size == 1 && sep == "\\" -> parts[0] + sep
            else -> parts[parts.size - 1]
        }
    }

    /**
     * All proper ancestor paths of [path] (each one component shallower), ordered
     * shallowest first — e.g. `/home/user/project/api` → [`/`, `/home`,
     * `/home/user`, `/home/user/project`]. Joins components against the detected
     * separator so a leading absolute root (`/` or `C:\`) is preserved.
     */
    private fun ancestors(path: String): List<String> {
        val sep = separator(path)
        val parts = path.split(sep).filter { it.isNotEmpty() }
        // A Windows path needs more than the drive component to have an ancestor.
        if (parts.size <= if (sep == "/") 0 else 1) return emptyList()
        val out = mutableListOf<String>()
        if (sep == "/") {
            out.add("/")
            var cur = ""
            // The final (self) component is not its own ancestor.
            for (p in parts.dropLast(1)) {
                // cur starts empty, so the first ancestor is "/home" rather than "//home".
                cur = "$cur/$p"
                out.add(cur)
            }
        } else {
            var cur = parts[0] + sep // Windows drive root, e.g. "C:\"
            out.add(cur)
            for (p in parts.drop(1).dropLast(1)) {
                // The drive root already ends with the separator: "C:\" + "Users" gives
                // "C:\Users", then "C:\Users\me".
                cur = if (cur.endsWith(sep)) cur + p else cur + sep + p
                out.add(cur)
            }
        }
        return out
    }
}
