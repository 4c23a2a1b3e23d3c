package com.belmevo.app.ui.grok

/** Cached grok session. */
data class GrokCachedSession(
    val key: String,
    val displayName: String,
    val cwd: String,
    val status: String,
    val presence: String? = null,
    val activity: String? = null,
    val lastActiveAt: String? = null,
    val updatedAt: String? = null,
    val sourceDeviceId: String? = null,
)
