/*
 * Carries small usage figures plus a preformatted trailing label and value.
 */
package com.belmevo.app.ui.settings

data class UsageStatsMiniMetrics(
    val savedSeconds: Int,
    val voiceCount: Int,
    val voiceWords: Int,
    val trailingLabel: String,
    val trailingValue: String,
)
