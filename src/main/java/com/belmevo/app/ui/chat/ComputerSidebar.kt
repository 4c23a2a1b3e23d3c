package com.belmevo.app.ui.chat

/** Sidebar structure of sessions and folders. */
data class ComputerSidebar(
    val version: Int,
    val items: List<ComputerSidebarItem>
) {
    /**
     * A session item gives its one id, or none if it is null. Any other kind gives its sessionIds,
     * in item order.
     */
    val sessionIds: List<String> get() = items.flatMap {
        if (it.kind == "session") listOfNotNull(it.sessionId) else it.sessionIds
    }

    /** Rejects the whole payload unless it is version 1, item ids are non-blank and
     *  unique, each item is a well-formed session or folder, and every referenced
     *  session is known and referenced only once. An empty item list is valid. */
    fun isValid(knownIds: List<String>): Boolean {
        if (version != 1) return false
        val known = knownIds.toSet()
        val referenced = mutableSetOf<String>()
        val ids = mutableSetOf<String>()
        for (item in items) {
            if (item.id.isBlank() || !ids.add(item.id)) return false
            val references = if (item.kind == "session") {
                if (item.sessionId == null) return false
                listOf(item.sessionId)
            } else if (item.kind == "folder") {
                if (item.title == null) return false
                item.sessionIds
            } else return false
            // One set covers all items, so an id that appears in two folders, or in a folder and a
            // session item, fails.
            for (id in references) if (id !in known || !referenced.add(id)) return false
        }
        return true
    }

    fun rows(
        expansion: Map<String, Boolean>,
        selectedId: String
    ): List<ComputerSidebarRow> = items.flatMap { item ->
        if (item.kind == "session") listOf(
            ComputerSidebarRow(item.id, sessionId = item.sessionId, pinned = item.pinned)
        ) else {
            // A folder that holds the selected session is always open. Otherwise the stored
            // expansion decides, then the item's own collapsed flag.
            val expanded = if (item.sessionIds.contains(selectedId)) true
            else expansion[item.id] ?: !item.collapsed
            // Child rows get the prefix "s-" and the folder id. A collapsed folder adds only its
            // header row.
            listOf(ComputerSidebarRow(item.id, title = item.title, pinned = item.pinned, expanded = expanded)) +
                if (expanded) item.sessionIds.map { ComputerSidebarRow("s-$it", sessionId = it, folderId = item.id) }
                else emptyList()
        }
    }
}
