/*
 * Keys a request by account, source device, session and view generation, and data-class equality
 * compares all four.
 */
package com.belmevo.app.ui.grok

data class GrokHistoryRequestScope(
    val accountId: String,
    val sourceDeviceId: String,
    val sessionId: String,
    val viewGeneration: Int,
)
