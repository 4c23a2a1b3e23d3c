/*
 * Classifies attachment upload failures; TRANSIENT and REJECTED share one code, so only the
 * transient flag tells them apart.
 */
package com.belmevo.app.ui.grok

enum class GrokUploadFailure(val code: String, val transient: Boolean) {
    TRANSIENT("upload_failed", true),
    REJECTED("upload_failed", false),
    TOO_LARGE("too_large", false),
    UNSUPPORTED("unsupported", false),
    AUTH("auth", false),
    MISSING("attachment_missing", false),
    OFFLINE("offline", true),
}
