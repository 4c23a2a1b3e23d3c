/*
 * Holds a problem-feedback form's message, chosen tags and modes, plus progress flags; each
 * instance built without a requestId gets a fresh random UUID.
 */
package com.belmevo.app.ui.settings

import java.util.UUID

data class ProblemFeedbackState(
    val message: String = "",
    val tags: Set<String> = emptySet(),
    val modes: Set<String> = emptySet(),
    val requestId: String = UUID.randomUUID().toString(),
    val nextAllowedAt: Long = 0L,
    val reportId: String? = null,
    val busy: Boolean = false,
    val loaded: Boolean = false,
    val failed: Boolean = false,
)
