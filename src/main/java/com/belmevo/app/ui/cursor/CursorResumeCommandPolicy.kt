/*
 * Turns raw session, resume and twin ids into what the resume chrome shows: a thread id, a
 * cursor-agent command, a copyable form of that command ending in --trust, a host kind and a
 * standalone flag. Every input is trimmed before use. The id helpers look for a UUID first, either
 * bare or after the last colon, and fall back to raw text only when none is found. snapshot
 * combines the helpers in one pass and returns a fixed hidden snapshot when the session id is
 * blank or "new".
 */
package com.belmevo.app.ui.cursor

object CursorResumeCommandPolicy {
    enum class HostKind { PHONE_MANAGED, APP_WINDOW }

    /**
     * Matches a canonical UUID in either letter case, with a version digit from 1 to 5 and a
     * variant digit of 8, 9, a or b.
     */
    private val uuid = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$", RegexOption.IGNORE_CASE)

    fun officialThreadId(resumeId: String): String? {
        val value = resumeId.trim()
        return value.takeIf { uuid.matches(it) }
    }

    /**
     * A bare UUID matches directly. Otherwise only the text after the last colon is tried, so
     * "agent:<uuid>" gives the uuid and "a:b" gives null.
     */
    fun extractedThreadId(raw: String): String? {
        return officialThreadId(raw) ?: raw.substringAfterLast(':')
            .takeIf { it.isNotEmpty() }
            ?.let(::officialThreadId)
    }

    /**
     * The fallback order is: a UUID from the twin, then the trimmed twin itself, then a UUID from
     * the resume id, then the trimmed resume id. So a twin of "abc" wins over a valid resume UUID.
     */
    fun visibleResumeId(sessionResumeId: String, twinSessionId: String?): String {
        val twin = twinSessionId?.trim().orEmpty()
        return extractedThreadId(twin)
            ?: twin
                .takeIf(String::isNotEmpty)
            ?: extractedThreadId(sessionResumeId)
            ?: sessionResumeId.trim()
    }

    /**
     * The display id must contain a UUID. A desktop-app thread also needs a confirmed twin.
     */
    fun canStandalone(displayId: String, isDesktopAppThread: Boolean, hasConfirmedTwin: Boolean): Boolean =
        extractedThreadId(displayId) != null && (!isDesktopAppThread || hasConfirmedTwin)

    fun phase(sessionId: String): CursorResumeChromePhase =
        if (shouldShow(sessionId)) CursorResumeChromePhase.IDENTITY else CursorResumeChromePhase.HIDDEN

    fun shouldShow(sessionId: String): Boolean =
        sessionId.trim().let { it.isNotEmpty() && it != "new" }

    /**
     * Works like visibleResumeId, except that a UUID in sessionId comes before the raw resume id.
     * The trimmed sessionId is the last resort when the twin and the resume id are both blank.
     */
    fun displayIdentity(sessionId: String, sessionResumeId: String, twinSessionId: String?): String =
        twinSessionId?.trim().orEmpty().let { value ->
            extractedThreadId(value) ?: value.takeIf { it.isNotEmpty() } ?: extractedThreadId(sessionResumeId)
        } ?: extractedThreadId(sessionId) ?: sessionResumeId.trim().takeIf { it.isNotEmpty() } ?: sessionId.trim()

    /**
     * A blank id gives "cursor-agent resume". An id of "x:<uuid>" gives "cursor-agent --resume
     * <uuid>", and an id with no UUID is used as it is.
     */
    fun displayCommand(resumeId: String): String = resumeId.trim()
        .takeIf { it.isNotEmpty() }
        ?.let { "cursor-agent --resume ${extractedThreadId(it) ?: it}" }
        ?: "cursor-agent resume"

    fun copyCommand(resumeId: String): String = "${displayCommand(resumeId)} --trust"

    /**
     * Replaces current only when the identity is confirmed and resolved is non-blank.
     */
    fun refreshedIdentity(current: String, resolved: String, confirmed: Boolean): String =
        if (!confirmed) current else resolved.trim().takeIf(String::isNotEmpty) ?: current

    fun shouldShow(hasOpenSession: Boolean): Boolean = hasOpenSession

    fun remainsVisible(sessionId: String, hop2Online: Boolean = true, sending: Boolean = false, scrolled: Boolean = false): Boolean =
        shouldShow(sessionId)

    /**
     * Legacy ACP, an execution session, or a surface of "terminal" or "legacy" (ignoring case and
     * surrounding spaces) gives PHONE_MANAGED. Anything else gives APP_WINDOW.
     */
    fun hostKind(isLegacyAcp: Boolean, surface: String, hasExecutionSession: Boolean = false): HostKind =
        if (isLegacyAcp || hasExecutionSession) HostKind.PHONE_MANAGED
        else when (surface.trim().lowercase()) {
            "terminal", "legacy" -> HostKind.PHONE_MANAGED
            else -> HostKind.APP_WINDOW
        }

    fun snapshot(
        sessionId: String,
        sessionResumeId: String,
        twinSessionId: String?,
        isDesktopAppThread: Boolean,
        isLegacyAcp: Boolean,
        surface: String,
    ): CursorResumeChromeSnapshot {
        if (phase(sessionId) != CursorResumeChromePhase.IDENTITY) {
            return CursorResumeChromeSnapshot(CursorResumeChromePhase.HIDDEN, "", "", "", HostKind.APP_WINDOW, false)
        }
        // For a desktop-app thread, a non-blank twin counts both as an execution session for
        // hostKind and as a confirmed twin for canStandalone.
        val twin = twinSessionId?.trim().orEmpty()
        val id = displayIdentity(sessionId, sessionResumeId, twinSessionId)
        return CursorResumeChromeSnapshot(
            CursorResumeChromePhase.IDENTITY,
            id,
            displayCommand(id),
            copyCommand(id),
            hostKind(isLegacyAcp, surface, isDesktopAppThread && twin.isNotEmpty()),
            canStandalone(id, isDesktopAppThread, twin.isNotEmpty()),
        )
    }
}
