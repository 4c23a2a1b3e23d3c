/*
 * One sidebar entry; ComputerSidebar.isValid accepts only kind session with sessionId, or folder
 * with title.
 */
package com.belmevo.app.ui.chat

data class ComputerSidebarItem(
    val kind: String,
    val id: String,
    val sessionId: String? = null,
    val title: String? = null,
    val pinned: Boolean = false,
    val collapsed: Boolean = false,
    val sessionIds: List<String> = emptyList()
)
