package com.belmevo.app.data.model

/**
 * One question and its choices; `allowsOther` and `isSecret` default to false.
 */
data class CCQuestion(
    val question: String,
    val header: String?,
    val multiSelect: Boolean,
    val options: List<CCOption>,
    /** Optional protocol question id; null when not provided. */
    val protocolId: String? = null,
    val allowsOther: Boolean = false,
    val isSecret: Boolean = false,
)
