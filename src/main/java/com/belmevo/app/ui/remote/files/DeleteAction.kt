/*
 * Zero-argument callback that opens the delete confirmation dialog for one captured entry.
 */
package com.belmevo.app.ui.remote.files

import androidx.compose.runtime.MutableState

/** Open the delete confirmation for [entry]. */
internal class DeleteAction(
    private val entry: RemoteFileEntry,
    private val dialog: MutableState<SheetDialog?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites whatever dialog the shared state currently holds.
        dialog.value = SheetDialog.Delete(entry)
    }
}
