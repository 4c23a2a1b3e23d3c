/*
 * Immutable value for one transcript row: its text and optional media, delivery status and retry
 * flag, and file, command, addition and deletion counts, each defaulting to empty, zero or false.
 */
package com.belmevo.app.ui.cursor

import com.belmevo.app.data.model.CCMedia

data class CursorTranscriptRow(
    val id: String,
    val kind: String,
    val text: String,
    val media: List<CCMedia>? = null,
    val failed: Boolean = false,
    val deliveryState: String? = null,
    val deliveryText: String? = null,
    val safeToRetry: Boolean = false,
    val files: List<String> = emptyList(),
    val commands: List<String> = emptyList(),
    val additions: Int = 0,
    val deletions: Int = 0,
    val sentAt: Long? = null,
    val handoffConfirmed: Boolean = false,
)
