/*
 * Picks which session to restore and builds a landing list that puts the current session ahead of
 * the sidebar order.
 */
package com.belmevo.app.ui.cursor

/** 记录 + 规则共同决定打开哪个会话；stale id 视为空。 */
object CursorSessionSelectionPolicy {

    fun restoredSessionId(lastPicked: String?, availableIds: List<String>): String {
        val id = lastPicked?.trim().orEmpty()
        // A null, blank or unknown id yields an empty string.
        return if (id.isNotEmpty() && id in availableIds) id else ""
    }

    fun landingSessions(
        sessions: List<CursorSession>,
        currentId: String,
        limit: Int = 8,
    ): List<CursorSession> {
        val ordered = CursorSidebarPolicy.ordered(sessions)
        val current = ordered.firstOrNull { it.id == currentId }
        val rest = ordered.filterNot { it.id == currentId }
        // Ordered [a, b, c] with currentId b gives [b, a, c]; a negative limit yields an empty
        // list.
        val list = listOfNotNull(current) + rest
        return list.take(limit.coerceAtLeast(0))
    }

    /** 会话切换器中显示的文件夹名：工作区路径末段。 */
    fun switcherFolder(session: CursorSession): String =
        session.workspace.trim().trimEnd('/').substringAfterLast('/')
}
