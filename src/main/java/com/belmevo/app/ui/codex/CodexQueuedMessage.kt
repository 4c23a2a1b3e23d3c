/*
 * Describes a queued message: its position, optional block reason and send time.
 */
package com.belmevo.app.ui.codex

data class CodexQueuedMessage(
    val id: String,
    val text: String,
    val position: Int,
    val blockedReason: String? = null,
    val canResume: Boolean = false,
    val sentAt: Long? = null,
)
