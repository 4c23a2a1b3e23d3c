/*
 * Conflict strategies with their raw string forms; of returns null for an unknown string.
 */
package com.belmevo.app.ui.remote.files

enum class RemoteFileConflictStrategy(val raw: String) {
    Overwrite("overwrite"),
    KeepBoth("keepBoth"),
    Skip("skip");
    companion object { fun of(raw: String): RemoteFileConflictStrategy? = entries.firstOrNull { it.raw == raw } }
}
