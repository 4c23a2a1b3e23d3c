/*
 * Overlays a picker row's working directory and display name onto the open session's snapshot, and
 * the list overload picks the first row whose key matches the session id and delegates to the
 * single-row check.
 */
package com.belmevo.app.ui.grok

object GrokComposerSessionChromePolicy {
    data class Snapshot(
        val sessionId: String,
        val cwd: String,
        val title: String,
    )

    data class PickerRow(
        val key: String,
        val cwd: String,
        val displayName: String,
    )

    fun apply(open: Snapshot, row: PickerRow?): Snapshot {
        if (row == null || row.key != open.sessionId || open.sessionId.isBlank() ||
            GrokNewSessionPolicy.isDraft(open.sessionId)
        ) {
            // Only a matching row for a real, non-draft session updates the snapshot.
            return open
        }
        /**
         * Blank row fields keep the old value, so a displayName of "  " trims to empty and the
         * title stays.
         */
        return open.copy(
            cwd = row.cwd.ifBlank { open.cwd },
            title = row.displayName.trim().ifBlank { open.title },
        )
    }

    fun apply(open: Snapshot, rows: List<PickerRow>): Snapshot {
        val row = rows.firstOrNull { it.key == open.sessionId }
        return apply(open, row)
    }
}
