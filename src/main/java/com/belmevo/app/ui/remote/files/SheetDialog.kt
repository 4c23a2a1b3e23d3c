/*
 * A sealed set of dialog states, so a when over SheetDialog must cover every case; Stop, Rename
 * and Delete carry their target.
 */
package com.belmevo.app.ui.remote.files

import java.util.UUID

sealed interface SheetDialog {
    data object ClearFinished : SheetDialog
    data object StopAll : SheetDialog
    data class Stop(val id: UUID) : SheetDialog
    data object LowVersion : SheetDialog
    data class Permission(val pending: Boolean) : SheetDialog
    data class Rename(val directory: String, val original: String) : SheetDialog
    data class Delete(val entry: RemoteFileEntry) : SheetDialog
}
