/*
 * Turns a history error code, the connection phase and a phone-offline flag into one
 * CursorHistoryFailure, then gives matching Chinese or English text for the empty paper card.
 * classify checks in a fixed priority, so specific server codes win over connectivity signals.
 */
package com.belmevo.app.ui.cursor

import java.net.UnknownHostException

object CursorHistoryFailurePolicy {
    fun isTooLarge(code: String?): Boolean = code == "cursor_desktop_history_too_large" || code == "cursor_desktop_transcript_too_large"

    /**
     * Only a failed host lookup counts as the phone being offline; other exceptions, such as
     * timeouts, do not.
     */
    fun isPhoneOffline(error: Throwable?): Boolean = error is UnknownHostException

    /** 桥离线和服务器不可达都算离线信号。 */
    fun isOfflineSignal(phase: CursorConnectionPhase): Boolean =
        phase == CursorConnectionPhase.BRIDGE_MISSING || phase == CursorConnectionPhase.SERVER_UNREACHABLE

    /**
     * Order matters. Example: "cursor_desktop_history_too_large" with BRIDGE_MISSING gives
     * TOO_LARGE, not COMPUTER_OFFLINE. A code that is neither missing nor too large, with
     * phoneOffline true and BRIDGE_MISSING, gives NETWORK_UNAVAILABLE because the phone check runs
     * first.
     */
    fun classify(code: String?, phase: CursorConnectionPhase, phoneOffline: Boolean): CursorHistoryFailure = when {
        CursorHistoryHealthPolicy.isConfirmedMissing(code) -> CursorHistoryFailure.MISSING
        isTooLarge(code) -> CursorHistoryFailure.TOO_LARGE
        phoneOffline || phase == CursorConnectionPhase.SERVER_UNREACHABLE -> CursorHistoryFailure.NETWORK_UNAVAILABLE
        phase == CursorConnectionPhase.BRIDGE_MISSING -> CursorHistoryFailure.COMPUTER_OFFLINE
        else -> CursorHistoryFailure.COMPUTER_NOT_RESPONDING
    }

    /** 空纸卡片的文案按失败类型给出原因与恢复预期。 */
    fun emptyPaperText(failure: CursorHistoryFailure, isZh: Boolean): String = when (failure) {
        CursorHistoryFailure.COMPUTER_OFFLINE -> if (isZh) {
            "电脑离线，连上后会自动读取这场会话。点按重试"
        } else {
            "Your computer is offline. This conversation will load when it reconnects. Tap to retry."
        }

        CursorHistoryFailure.NETWORK_UNAVAILABLE -> if (isZh) {
            "手机网络不可用，恢复后会自动读取。点按重试"
        } else {
            "Your phone is offline. This conversation will load when the network returns. Tap to retry."
        }

        CursorHistoryFailure.COMPUTER_NOT_RESPONDING -> if (isZh) {
            "电脑暂时没有响应，正在自动重试。点按重试"
        } else {
            "Your computer isn’t responding yet. Retrying automatically. Tap to retry."
        }

        // MISSING still ends with a tap-to-retry hint, like every other branch.
        CursorHistoryFailure.MISSING -> if (isZh) {
            "电脑上已经没有这场对话。点按重试"
        } else {
            "This conversation is no longer on your computer. Tap to retry."
        }

        CursorHistoryFailure.TOO_LARGE -> if (isZh) {
            "这场会话最新一段太大，电脑读不了。点按重试"
        } else {
            "The newest part of this conversation is too large for your computer to read. Tap to retry."
        }
    }

    /** 电脑端会话已找不到、当前显示手机保存内容时的提示。 */
    fun sourceMissingNotice(isZh: Boolean): String = if (isZh) {
        "电脑上已找不到这场会话，当前显示手机保存的内容"
    } else {
        "This conversation can no longer be found on your computer. Showing what’s saved on this phone."
    }
}
