/*
 * Holds sessions split into the sidebar's current, pinned, folder-grouped and archived sections;
 * current may be null.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCSession

data class CodexSidebarSections(
    val current: CCSession?,
    val pinned: List<CCSession>,
    val folders: List<CodexFolderGroup>,
    val archived: List<CCSession>,
)
