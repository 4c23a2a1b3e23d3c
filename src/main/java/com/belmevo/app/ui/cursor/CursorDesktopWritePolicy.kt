/*
 * Decides how a session may be written to. An app-window (desktop surface) thread is not resumed
 * directly; sends go to a separate writable twin instead, while other real sessions resume and
 * receive sends themselves. Provisional ids (blank, "new", or the "cursor-new:" prefix) count as
 * having no resumable thread, and ids are trimmed before every check. All functions are pure: the
 * twin map is passed in and a map is returned, never mutated.
 */
package com.belmevo.app.ui.cursor

/**
 * “app 窗口（desktop surface）”线程只读，写入走它的可写孪生会话；
 * 其余真实线程直接 resume 继续可写。
 */
object CursorDesktopWritePolicy {
    fun isAppWindowThread(surface: String?): Boolean {
        val value = surface?.trim()
        // A null surface makes value null, and the nullable equals returns false against
        // "desktop", so a missing surface is not an app window; " Desktop " matches after
        // trimming.
        return value.equals("desktop", ignoreCase = true)
    }

    fun isProvisionalSession(sessionId: String): Boolean {
        val value = sessionId.trim()
        return value.isEmpty() || value == "new" || value.startsWith("cursor-new:")
    }

    /** provisional/空 id 没有可恢复的线程；app 窗口线程也不直接 resume。 */
    fun canResumeThread(isAppWindowThread: Boolean, sessionId: String): Boolean {
        if (isProvisionalSession(sessionId)) return false
        return !isAppWindowThread
    }

    /** 真实的 app 窗口线程在还没有孪生时，需要新建一条可写会话。 */
    fun shouldSpawnWritableSession(
        isAppWindowThread: Boolean,
        sessionId: String,
        twinSessionId: String? = null,
    ): Boolean =
        !isProvisionalSession(sessionId) && isAppWindowThread && twinSessionId?.trim().isNullOrEmpty()

    /** 实际发往 Cursor 的目标：软件窗口线程写入孪生；其余维持自身。仅在孪生是另一
     *  条会话时才改道，避免自指。 */
    fun sendTargetSessionId(
        currentSessionId: String,
        isAppWindowThread: Boolean,
        twinSessionId: String?,
    ): String {
        val current = currentSessionId.trim()
        val twin = twinSessionId?.trim().orEmpty()
        // Example: on an app-window thread with current "s1", twin "s1" keeps "s1" and twin "s2"
        // sends to "s2"; the result is always trimmed.
        return if (isAppWindowThread && twin.isNotEmpty() && twin != current) twin else current
    }

    /** 把“桌面原线程 -> 可写孪生”写进映射；空 id、自指或已记录的映射保持不变。 */
    fun rememberTwin(
        existing: Map<String, String>,
        desktopSessionId: String,
        acpSessionId: String,
    ): Map<String, String> {
        val desktop = desktopSessionId.trim()
        val acp = acpSessionId.trim()
        if (desktop.isEmpty() || acp.isEmpty() || desktop == acp) return existing
        // A different twin already recorded for the same desktop id is replaced by the + below.
        if (existing[desktop] == acp) return existing
        return existing + (desktop to acp)
    }

    /** 来源是真实（非空、非 provisional）会话时保留原帖子。 */
    fun shouldKeepOriginPaper(originSessionId: String?): Boolean {
        val origin = originSessionId?.trim().orEmpty()
        return origin.isNotEmpty() && !isProvisionalSession(origin)
    }
}
