/*
 * Lists the load states of a history attachment; fromRaw returns null for null or any unmatched
 * string.
 */
package com.belmevo.app.ui.grok

enum class GrokHistoryAttachmentState(val raw: String) {
    PENDING("pending"),
    LOADING("loading"),
    READY("ready"),
    UNAVAILABLE("unavailable");

    companion object {
        fun fromRaw(raw: String?): GrokHistoryAttachmentState? =
            entries.firstOrNull { it.raw == raw }
    }
}
