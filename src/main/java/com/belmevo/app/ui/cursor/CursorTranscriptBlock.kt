/*
 * Carries one transcript entry for display: its text plus optional tool details, line counts,
 * media and delivery-tracking fields. Only id, kind and text are required; the rest default to
 * null, zero or false.
 */
package com.belmevo.app.ui.cursor

import com.belmevo.app.data.model.CCMedia

data class CursorTranscriptBlock(
    val id: String,
    val kind: String,
    val text: String,
    val toolName: String? = null,
    val toolPath: String? = null,
    val toolCommand: String? = null,
    val additions: Int = 0,
    val deletions: Int = 0,
    val streaming: Boolean = false,
    val failed: Boolean = false,
    val media: List<CCMedia>? = null,
    val intentId: String? = null,
    val deliveryState: String? = null,
    val deliveryText: String? = null,
    val safeToRetry: Boolean = false,
    val sentAt: Long? = null,
    val handoffConfirmed: Boolean = false,
)
