/*
 * Draws one folder group of a session list. It reads the group's collapsed and deadExpanded flags
 * from two shared maps keyed by project. It then gives FolderSection handlers that flip those
 * flags or set the rename target.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.belmevo.app.data.model.CCSession

internal class CcSessionSwitcherItem(
    private val items: List<Any?>,
    private val collapsedFolders: SnapshotStateMap<String, Boolean>,
    private val deadExpanded: SnapshotStateMap<String, Boolean>,
    private val currentKey: String,
    private val isCodex: Boolean,
    private val offline: Boolean,
    private val onPick: (CCSession) -> Unit,
    private val renameTarget: MutableState<CCSession?>,
){
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each index passed in must hold a SessionFolderGroup, or this cast throws.
        val group = items[index] as SessionFolderGroup
        // A project missing from a map reads as false. The toggle handlers are remembered per
        // group, and the rename handler is remembered once for as long as this item stays
        // composed.
        FolderSection(
            group = group,
            collapsed = collapsedFolders[group.project] == true,
            deadShown = deadExpanded[group.project] == true,
            currentKey = currentKey,
            isCodex = isCodex,
            offline = offline,
            onToggleCollapse = remember(group) { CollapseFolderToggle(collapsedFolders, group) },
            onToggleDead = remember(group) { DeadExpandedToggle(deadExpanded, group) },
            onPick = onPick,
            onRename = remember { RenameRequest(renameTarget) },
        )
    }
}
