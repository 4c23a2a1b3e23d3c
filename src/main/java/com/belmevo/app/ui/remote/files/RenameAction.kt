package com.belmevo.app.ui.remote.files

import androidx.compose.runtime.MutableState

/** Open the rename prompt for [entry] within the current directory. */
internal class RenameAction(
    private val current: BrowsePhase,
    private val entry: RemoteFileEntry,
    private val dialog: MutableState<SheetDialog?>,
) : () -> Unit {
    override fun invoke() {
        // Uses the captured Loaded phase's directory; throws ClassCastException if current was not
        // Loaded.
        dialog.value = SheetDialog.Rename((current as BrowsePhase.Loaded).path, entry.name)
    }
}
