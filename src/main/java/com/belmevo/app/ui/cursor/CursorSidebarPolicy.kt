/*
 * Turns a flat session list into ordered sidebar sections. Sessions are sorted and then grouped
 * into threads by CursorContinuationListPolicy. Each thread is placed by its first row into
 * pinned, a repository folder, archived or legacy. Sections come out in that order, and empty
 * pinned, archived and legacy sections are left out.
 */
package com.belmevo.app.ui.cursor

import com.belmevo.app.util.L10n

/** Cursor-specific sidebar rules. */
internal object CursorSidebarPolicy {
    /**
     * Sessions without a snapshotPosition sort after all positioned ones, and equal positions fall
     * back to id order.
     */
    fun ordered(sessions: List<CursorSession>): List<CursorSession> = sessions.sortedWith(
        compareBy<CursorSession> { it.snapshotPosition ?: Int.MAX_VALUE }.thenBy { it.id },
    )

    /**
     * For a `repo:` id, joins the last path segment of each `|`-separated part;
     * falls back to [fallback] for other ids or when nothing remains.
     */
    fun folderTitle(repositoryId: String, fallback: String): String {
        if (!repositoryId.startsWith("repo:")) return fallback
        val labels = repositoryId.removePrefix("repo:")
            .split("|")
            .map { it.substringAfterLast('/') }
            .filter { it.isNotBlank() }
        // For example, "repo:org/a|org/b" gives "a, b", while "repo:" leaves no labels and returns
        // fallback.
        return labels.joinToString(", ").ifBlank { fallback }
    }

    fun sections(sessions: List<CursorSession>): List<CursorSidebarSection> = buildList {
        val pinned = mutableListOf<CursorSession>()
        val repositoryGroups = linkedMapOf<String, MutableList<CursorSession>>()
        val titles = linkedMapOf<String, String>()
        val archived = mutableListOf<CursorSession>()
        val legacy = mutableListOf<CursorSession>()
        // Each thread goes whole into one bucket, and only its first session decides which one.
        CursorContinuationListPolicy.groups(ordered(sessions)).forEach { thread ->
            val session = thread.first()
            // Branch order matters: a legacy non-continuation row goes to legacy even when pinned,
            // and a pinned row stays pinned even when archived.
            when {
                // Legacy ACP rows go to their own section below.
                session.isLegacyAcp && !session.isContinuation -> legacy += thread
                session.pinned -> pinned += thread
                session.archived -> archived += thread
                else -> {
                    val folderId = session.repositoryKey
                    repositoryGroups.getOrPut(folderId) { mutableListOf() } += thread
                    // The folder title comes from the first thread seen in that folder, so later
                    // threads with other display names do not change it.
                    titles.putIfAbsent(folderId, folderTitle(folderId, session.repositoryDisplayName))
                }
            }
        }
        if (pinned.isNotEmpty()) add(CursorSidebarSection("pinned", if (L10n.isZh) "置顶" else "Pinned", pinned))
        // Repository folders keep the order in which they were first seen.
        repositoryGroups.forEach { (id, rows) ->
            val title = titles[id].orEmpty().ifBlank { if (L10n.isZh) "工作区" else "Workspace" }
            // A blank title, for example a non-repo key with an empty repositoryDisplayName, shows
            // as Workspace.
            add(CursorSidebarSection(id, title, rows))
        }
        if (archived.isNotEmpty()) add(CursorSidebarSection("archived", L10n.cursorArchived, archived))
        if (legacy.isNotEmpty()) add(CursorSidebarSection(
            "legacy",
            if (L10n.isZh) "以前的后台任务" else "Previous background tasks",
            legacy,
        ))
    }
}
