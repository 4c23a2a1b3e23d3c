/*
 * Flips the collapsed flag for the group's project in the shared map. A missing entry counts as
 * false, so the first call stores true.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class CollapseFolderToggle(
    private val collapsedFolders: SnapshotStateMap<String, Boolean>,
    private val group: SessionFolderGroup,
) : () -> Unit {
    override fun invoke() {
        collapsedFolders[group.project] = !(collapsedFolders[group.project] ?: false)
    }
}
