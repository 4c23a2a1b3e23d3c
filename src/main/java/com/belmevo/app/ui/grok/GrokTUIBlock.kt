/*
 * Holds one transcript block: its text, kind and user flag, plus optional delivery, media, failure
 * and send time; rows are retryable by default.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.model.CCMedia

data class GrokTUIBlock(
    val id: String,
    val kind: String,
    val text: String,
    val isUser: Boolean,
    val delivery: String? = null,
    val media: List<CCMedia>? = null,
    val failure: String? = null,
    val retryable: Boolean = true,
    val signIn: Boolean = false,
    val handOffUnknown: Boolean = false,
    val sentAt: Long? = null
)
