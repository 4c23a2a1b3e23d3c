/*
 * Turns a failure while loading older history into a code and a localized, tap-to-retry message.
 */
package com.belmevo.app.ui.cursor

object CursorOlderHistoryPolicy {
    const val CURSOR_STALE = "cursor_desktop_history_cursor_stale"

    fun requiresReanchor(code: String?): Boolean = code == CURSOR_STALE

    /**
     * Takes the first quoted lowercase token starting with cursor_ in the exception message, so a
     * message containing "cursor_foo_bar" yields cursor_foo_bar; a null error, null message or no
     * match gives null.
     */
    fun failureCode(error: Throwable?): String? =
        error?.message?.let { Regex("\"(cursor_[a-z_]+)\"").find(it)?.groupValues?.get(1) }

    fun failedText(
        code: String?,
        phase: CursorConnectionPhase,
        phoneOffline: Boolean,
        isZh: Boolean,
    ): String {
        // Checks run in a fixed order: a stale code wins, then too-large, then phone or server
        // offline, then missing bridge, then a generic retry text, so code-based messages take
        // precedence over connection state.
        if (requiresReanchor(code)) {
            return if (isZh) {
                "较早的记录在电脑上有变化，点按重新定位并继续加载。"
            } else {
                "Earlier history changed on your computer. Tap to re-sync and keep loading."
            }
        }
        if (CursorHistoryFailurePolicy.isTooLarge(code)) {
            return if (isZh) {
                "这一段较早的记录太大，电脑读不了。点按重试"
            } else {
                "This earlier part is too large for your computer to read. Tap to retry."
            }
        }
        // An offline phone and an unreachable server share one message.
        if (phoneOffline || phase == CursorConnectionPhase.SERVER_UNREACHABLE) {
            return if (isZh) {
                "手机网络不可用，恢复后点按加载更早内容。"
            } else {
                "Your phone is offline. Tap to load earlier messages when it reconnects."
            }
        }
        if (phase == CursorConnectionPhase.BRIDGE_MISSING) {
            return if (isZh) {
                "电脑离线，连上后点按加载更早内容。"
            } else {
                "Your computer is offline. Tap to load earlier messages when it reconnects."
            }
        }
        return if (isZh) {
            "更早的内容暂时未能加载，点按重试。"
        } else {
            "Could not load earlier messages. Tap to retry."
        }
    }
}
