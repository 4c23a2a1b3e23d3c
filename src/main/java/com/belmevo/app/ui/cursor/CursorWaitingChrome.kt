package com.belmevo.app.ui.cursor

/** Status text shown while waiting for the network. */
object CursorWaitingChrome {
    const val STATE = "waitingForNetwork"

    /**
     * Chinese when isZh, English otherwise.
     */
    fun text(isZh: Boolean): String =
        if (isZh) "网络问题 · 正在重试" else "Network problem · Retrying"
}
