/*
 * Builds the resume command to show and to copy for a session, and hides it for empty or draft
 * session ids.
 */
package com.belmevo.app.ui.grok

object GrokResumeCommandPolicy {
    // 空会话与草稿会话不显示续接命令。
    fun shouldShow(sessionId: String): Boolean =
        sessionId.isNotEmpty() && !GrokNewSessionPolicy.isDraft(sessionId)
    fun displayCommand(sessionId: String): String = "grok --resume $sessionId"
    // 复制用的命令额外带上 --always-approve。
    fun copyCommand(sessionId: String): String = "${displayCommand(sessionId)} --always-approve"
}
