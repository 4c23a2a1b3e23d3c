/*
 * Holds one chat turn immutably: id, kind, text and isUser are required; the rest default to null,
 * or to false for handOffUnknown.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.model.CCMedia

data class GrokCachedTurn(
    val id: String,
    val kind: String,
    val text: String,
    val isUser: Boolean,
    val delivery: String? = null,
    val media: List<CCMedia>? = null,
    val sourceId: String? = null,
    val outbox: GrokOutbox? = null,
    val failure: String? = null,
    val waitingSince: Long? = null,
    val handOffUnknown: Boolean = false,
    val sentAt: Long? = null,
)
