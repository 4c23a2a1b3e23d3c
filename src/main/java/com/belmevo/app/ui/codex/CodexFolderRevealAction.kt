/*
 * Click handler that adds one reveal page for the row's folder.
 */
package com.belmevo.app.ui.codex

import androidx.compose.runtime.snapshots.SnapshotStateMap

class CodexFolderRevealAction(
    private val row: CodexSidebarPaintRow,
    private val folderRevealPages: SnapshotStateMap<String, Int>,
) : () -> Unit {
    override fun invoke() {
        val path = row.folderPath ?: return
        // A missing entry counts as 0, so the first click stores 1.
        folderRevealPages[path] = (folderRevealPages[path] ?: 0) + 1
    }
}
