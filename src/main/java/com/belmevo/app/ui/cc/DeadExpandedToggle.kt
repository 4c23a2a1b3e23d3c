/*
 * Flips the deadExpanded entry for the group's project. A missing entry counts as false, so the
 * first call stores true.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class DeadExpandedToggle(
    private val deadExpanded: SnapshotStateMap<String, Boolean>,
    private val group: SessionFolderGroup,
) : () -> Unit {
    override fun invoke() {
        deadExpanded[group.project] = !(deadExpanded[group.project] ?: false)
    }
}
