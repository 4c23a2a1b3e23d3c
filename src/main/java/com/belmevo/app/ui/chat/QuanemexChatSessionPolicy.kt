/*
 * Keeps the rules for chat session keys: it recognises the reserved main, draft and hardware keys,
 * mints new keys, and picks which key to send with or restore. It also decides whether a session
 * can be deleted and builds titles. attachmentTitles groups user rows by session and passes each
 * group's first row to attachmentTitle, whose result can feed title as a fallback.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.MessageAttachment

internal object QuanemexChatSessionPolicy {
    const val MAIN_KEY = "main"
    const val DRAFT_KEY = "new"
    const val LAST_SESSION_KEY = "quanemex_fastclaw_last_session"
    private const val UNTITLED = "New session"
    private const val alphabet = "0123456789abcdefghijklmnopqrstuvwxyz"

    /**
     * For example "s-42-a1b2c3" matches, but an uppercase suffix or one of five characters does
     * not.
     */
    private val officialId = Regex("^s-\\d+-[0-9a-z]{6}$")

    fun isDraft(key: String): Boolean = key == DRAFT_KEY

    fun isMain(key: String): Boolean =
        key == MAIN_KEY || key == "agent:main:main"

    fun isHardware(key: String): Boolean =
        key == "belmevo" || key == "agent:main:belmevo" || key.endsWith(":belmevo")

    fun isOfficialId(key: String): Boolean = officialId.matches(key)

    // Keys look like "s-<millis>-<6 random base36 chars>".
    fun mintKey(): String {
        val suffix = (1..6).map { alphabet.random() }.joinToString("")
        return "s-${System.currentTimeMillis()}-$suffix"
    }

    /**
     * A blank key or the draft key gets a freshly minted key, so the draft placeholder is never
     * sent; any other key comes back trimmed.
     */
    fun resolveSendKey(key: String): String =
        key.trim().takeIf { it.isNotEmpty() && !isDraft(it) } ?: mintKey()

    fun canDelete(key: String): Boolean =
        !isDraft(key) && !isMain(key) && !isHardware(key)

    /**
     * True only when the deletion succeeded and the deleted key is the active one.
     */
    fun switchesToMainAfterDelete(
        deleted: Boolean,
        deletedKey: String,
        activeKey: String,
    ): Boolean = deleted && deletedKey == activeKey

    fun deleteFailedText(error: Throwable): String {
        val raw = error.message.orEmpty()
        // Takes the value of a quoted "error" field from the message, so {"error":"not found"}
        // gives "Delete failed: not found". With no match the raw message is used, or the
        // exception class name if the message is blank.
        val extracted = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"")
            .find(raw)
            ?.groupValues
            ?.get(1)
        val detail = extracted ?: raw.ifBlank {
            error::class.java.simpleName
        }
        return "Delete failed: $detail"
    }

    fun attachmentTitle(firstUserRow: ChatMessage?): String? {
        firstUserRow ?: return null
        val list = MessageAttachment.decodeList(firstUserRow.attachmentsJson)
        if (list.isEmpty()) return null
        // The chain goes on only when the visible text is blank, so a title comes from attachments
        // only when the first message has no text of its own.
        val text = QuanemexCloudPromptPolicy.visibleUserText(
            firstUserRow.role,
            firstUserRow.content,
            true,
        )?.takeIf { it.isBlank() } ?: return null
        return QuanemexSendPolicy.titlePreview(text, list)
    }

    /**
     * Only rows with visible user text are kept, and groupBy keeps their order, so each session
     * uses its first remaining row.
     */
    fun attachmentTitles(userRows: List<ChatMessage>): Map<String, String> =
        userRows
            .filter { QuanemexCloudPromptPolicy.visibleUserText(it) != null }
            .groupBy { it.sessionKey }
            .mapNotNull { (key, rows) ->
                attachmentTitle(rows.first())?.let { key to it }
            }
            .toMap()

    fun restoreLast(last: String?, knownKeys: List<String>): String {
        val trimmed = last?.trim().orEmpty()
        if (trimmed.isEmpty() || isDraft(trimmed)) return MAIN_KEY
        // With no known keys, any non-draft key is kept as it is. Otherwise an unknown key that is
        // not main falls back to MAIN_KEY.
        if (knownKeys.isEmpty()) return trimmed
        return if (trimmed in knownKeys || isMain(trimmed)) trimmed else MAIN_KEY
    }

    /**
     * Runs of whitespace collapse to single spaces. A 50-character text with max 40 keeps the
     * first 40 characters, trims trailing spaces and adds an ellipsis.
     */
    fun clipTitle(text: String, max: Int = 40): String {
        val collapsed = text
            .split(Regex("\\s+"))
            .joinToString(" ")
            .trim()
        if (collapsed.isEmpty()) return ""
        if (collapsed.length <= max) return collapsed
        return collapsed.take(max).trimEnd() + "…"
    }

    fun title(
        key: String,
        label: String? = null,
        firstUserPreview: String? = null,
        displayName: String? = null,
        attachmentTitle: String? = null,
        attachmentLabel: String = L10n.chatStickyAttachment,
    ): String {
        // Order of precedence: a label that differs from the key, then the clipped first-user
        // preview, then the display name unless it is empty, the key itself, UNTITLED or
        // "(image)".
        label?.trim()?.takeIf { it.isNotEmpty() && it != key }?.let { return it }
        clipTitle(firstUserPreview.orEmpty()).takeIf { it.isNotEmpty() }?.let { return it }
        val display = displayName?.trim().orEmpty()
        val imageOnly = display == "(image)"
        // A placeholder display name falls through to the attachment title, then the attachment
        // label for "(image)", then UNTITLED itself at the next return, and only then a name
        // derived from the key.
        if (display.isEmpty() || display == key || display == UNTITLED || imageOnly) {
            clipTitle(attachmentTitle.orEmpty()).takeIf { it.isNotEmpty() }?.let { return it }
            if (imageOnly) return attachmentLabel
            display.takeIf { it.isNotEmpty() && it != key }?.let { return it }
            // For example "agent:main:main" gives "Main", "chat:x" and "s-123-abc123" give "New
            // session", and "x:belmevo" gives "Quanemex".
            return when {
                isMain(key) -> "Main"
                isDraft(key) -> UNTITLED
                key.startsWith("chat:") -> UNTITLED
                isOfficialId(key) -> UNTITLED
                isHardware(key) -> "Quanemex"
                else -> key
            }
        }
        return display
    }
}
