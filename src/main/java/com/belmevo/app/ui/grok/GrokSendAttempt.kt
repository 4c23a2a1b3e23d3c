/*
 * Result of one send attempt: whether it was delivered, plus an optional error.
 */
package com.belmevo.app.ui.grok

data class GrokSendAttempt(val delivered: Boolean, val error: String? = null)
