/*
 * Immutable model for one transcript entry, typed by CCBlockKind, carrying text, tool call data,
 * media, attached files and delivery flags such as sending, queued, failed and waiting.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCMedia

/**
 * Every field except id and kind has a default, so callers set only what a block kind uses;
 * because all fields are val, changes are made by copying.
 */
data class CCBlock(
    val id: String,
    val kind: CCBlockKind,
    val text: String = "",
    val toolName: String? = null,
    val inputJson: String? = null,
    val isError: Boolean = false,
    val failed: Boolean = false,
    val retryAllowed: Boolean = true,
    val sending: Boolean = false,
    val queued: Boolean = false,
    val failureDetail: String? = null,
    val isRunning: Boolean = false,
    val isStreaming: Boolean = false,
    val statsLine: String? = null,
    val media: CCMedia? = null,
    val subtype: String? = null,
    val hiddenOnOfficialWindow: Boolean = false,
    val sourceIndex: Int? = null,
    val toolUseId: String? = null,
    val failureReason: String? = null,
    val waiting: Boolean = false,
    val files: List<String> = emptyList(),
    val localFile: String? = null,
    val mediaUnavailable: Boolean = false,
    val toolImage: Boolean = false,
    val sentAt: Long? = null,
    val handoffConfirmed: Boolean = false
)
