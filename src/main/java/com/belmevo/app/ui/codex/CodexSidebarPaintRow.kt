package com.belmevo.app.ui.codex

/** One painted sidebar row: a section label, folder header, session or "show more" row. */
data class CodexSidebarPaintRow(
    val id: String,
    val kind: Kind,
    val sessionKey: String? = null,
    val folderPath: String? = null,
    val folderTitle: String? = null,
    val folderCount: Int = 0,
    val folderCollapsed: Boolean = false,
) {
    /**
     * Fields beyond id and kind are null, 0 or false when a row leaves them unset.
     */
    enum class Kind { SectionLabel, FolderHeader, Session, ShowMore }
}
