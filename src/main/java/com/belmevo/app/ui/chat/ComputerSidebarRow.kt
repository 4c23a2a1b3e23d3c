/*
 * Flattened display row; ComputerSidebar.rows gives folder children "s-"-prefixed ids and their
 * folderId.
 */
package com.belmevo.app.ui.chat

data class ComputerSidebarRow(
    val id: String,
    val sessionId: String? = null,
    val title: String? = null,
    val folderId: String? = null,
    val pinned: Boolean = false,
    val expanded: Boolean = false
)
