/*
 * Decides whether a refresh counts as successful. macTailOnPaper supplies one of the checks that
 * headerSucceeded combines when a session is open.
 */
package com.belmevo.app.ui.grok

object GrokRefreshPolicy {
    /** Mac 最后一条正文或用户轮已在纸面上即为 true；没有此类轮时也为 true。 */
    fun macTailOnPaper(
        painted: List<GrokCachedTurn>,
        network: List<GrokCachedTurn>,
    ): Boolean {
        val macTail = network.lastOrNull {
            it.kind == "text" || GrokCachePolicy.isUserTurn(it)
        } ?: return true
        // Only kind and exact text are compared, so any painted turn with the same words counts,
        // even an earlier repeat.
        return painted.any { it.kind == macTail.kind && it.text == macTail.text }
    }
    /**
     * 离线必失败；未开窗即成功。
     * 开窗时还须 historyOk、currentScope、bodyVerified 与 macTailOnPaper 全部成立。
     */
    fun headerSucceeded(
        sessionOpen: Boolean,
        historyOk: Boolean,
        offline: Boolean,
        macTailOnPaper: Boolean = true,
        currentScope: Boolean = true,
        bodyVerified: Boolean = true,
    ): Boolean {
        if (offline) return false
        if (sessionOpen) return historyOk && currentScope && bodyVerified && macTailOnPaper
        return true
    }
}
