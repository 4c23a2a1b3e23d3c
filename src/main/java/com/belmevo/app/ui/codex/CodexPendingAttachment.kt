/*
 * Carries one attachment pulled from a pending message's link markup, with optional renderable
 * media and MIME type.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCMedia

internal data class CodexPendingAttachment(
    val filename: String,
    val isImage: Boolean,
    val media: CCMedia?,
    val address: String = "",
    val mimeType: String? = null,
)
