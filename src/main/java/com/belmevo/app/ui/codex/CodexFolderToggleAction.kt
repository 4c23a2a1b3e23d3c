/*
 * Click handler that flips the row's folder collapsed flag and saves the whole collapsed map to
 * preferences.
 */
package com.belmevo.app.ui.codex

import android.content.SharedPreferences

import androidx.compose.runtime.snapshots.SnapshotStateMap

class CodexFolderToggleAction(
    private val row: CodexSidebarPaintRow,
    private val collapsedFolders: SnapshotStateMap<String, Boolean>,
    private val folderRevealPages: SnapshotStateMap<String, Int>,
    private val folderPrefs: SharedPreferences,
) : () -> Unit {
    override fun invoke() {
        val path = row.folderPath ?: return
        collapsedFolders[path] = !row.folderCollapsed
        // The row still holds the state from before the click, so this runs when expanding and
        // restarts that folder's reveal pages at 0.
        if (row.folderCollapsed) {
            folderRevealPages[path] = 0
        }
        persistCollapsed(folderPrefs, collapsedFolders)
    }
}
