/*
 * A failure record with a string code, a retry flag and an HTTP status that may be null.
 */
package com.belmevo.app.ui.grok

data class GrokHistoryRequestFailure(
    val code: String,
    val retryable: Boolean,
    val httpStatus: Int?,
)
