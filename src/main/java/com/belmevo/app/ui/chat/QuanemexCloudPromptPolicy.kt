/*
 * Decides which chat rows count as visible user prompts and where a locate should land.
 * visibleUserText filters rows and normalizes the rest through storedUserContent. promptLabel and
 * newestVisiblePrompt build on that filter. locateStep makes a single decision from the loaded
 * keys per call. lookup pages backwards through fetch until a visible prompt appears, history
 * ends, or paging fails.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.websocket.MessageAttachment
import java.util.concurrent.CancellationException

internal object QuanemexCloudPromptPolicy {
    /**
     * A user turn with attachments whose trimmed text equals this is stored with empty text.
     */
    const val LEGACY_ATTACHMENT_PLACEHOLDER = "(image)"
    /**
     * Default cap on the pages lookup fetches before it returns Unavailable.
     */
    const val LOOKUP_PAGE_LIMIT = 20
    private val resetCommands = setOf("/new", "/clear", "/reset")
    private val toolCallRow = Regex("^<(?:device_tool|server_tool)\\s+name=\"([^\"]+)\"\\s+params='([^']*)'\\s*/>")
    private val attachmentPrefix = Regex("^\\[\\d+ attachment\\(s\\)\\]\\s*")

    fun visibleUserText(role: String, content: String, hasAttachments: Boolean): String? {
        if (role != "user") return null
        // trimStart lets these markers be hidden even when whitespace comes before them.
        if (content.trimStart().let { it.startsWith("[SYSTEM CONTEXT]") || it.startsWith("[Tool result for ") })
            return null
        val trimmed = content.trim()
        // Hides rows that begin with a device_tool or server_tool tag carrying name and params
        // attributes.
        if (toolCallRow.containsMatchIn(trimmed)) return null
        if (trimmed.lowercase() in resetCommands) return null
        // This check uses the untrimmed content, so whitespace-only text without attachments still
        // passes and is returned as is.
        if (content.isEmpty() && !hasAttachments) return null
        return QuanemexCloudPromptPolicy.storedUserContent(role, content, hasAttachments)
    }

    /**
     * Textless image turns are stored empty; other turns with attachments lose the attachment-count
     * prefix. Text turns keep their complete body, including leading indentation or a trailing newline.
     */
    fun storedUserContent(role: String, content: String, hasAttachments: Boolean): String =
        if (role != "user" || !hasAttachments) content
        else if (content.trim() == LEGACY_ATTACHMENT_PLACEHOLDER) ""
        else content.replace(attachmentPrefix, "")

    /**
     * A row counts as having attachments only when its decoded attachment list is nonempty.
     */
    fun visibleUserText(message: ChatMessage): String? = visibleUserText(
        role = message.role,
        content = message.content,
        hasAttachments = MessageAttachment.decodeList(message.attachmentsJson).isNotEmpty(),
    )

    /**
     * One decision from the key list: land on [targetId] once it is loaded, otherwise on the
     * nearest user row before [boundary].
     */
    fun locateStep(
        rowKeys: List<String>,
        userKeys: Set<String>,
        boundary: String?,
        targetId: String?,
    ): QuanemexCloudLocateStep {
        // With a target, the boundary is ignored: keep loading older rows until the target key is
        // present.
        if (targetId != null) return if (targetId in rowKeys) {
            QuanemexCloudLocateStep.Land(targetId)
        } else QuanemexCloudLocateStep.LoadOlder
        // Example: keys [a,b,c,d] with boundary c gives index 2 and searches [a,b]. If b is a user
        // key the step is Land(b). With no user key the step is LoadOlder. A boundary that is null
        // or not loaded gives Lost.
        val boundaryIndex = boundary?.let(rowKeys::indexOf) ?: -1
        if (boundaryIndex < 0) return QuanemexCloudLocateStep.Lost
        val landing = rowKeys.subList(0, boundaryIndex)
            .lastOrNull(userKeys::contains)
        return landing?.let(QuanemexCloudLocateStep::Land) ?: QuanemexCloudLocateStep.LoadOlder
    }

    /** Return the newest visible prompt in [rows]. */
    fun newestVisiblePrompt(rows: List<ChatMessage>): QuanemexCloudPromptLookup.Found? {
        // Walks from the last row backwards, returning the highest-index row that has a label.
        for (index in rows.indices.reversed()) {
            val message = rows[index]
            val text = promptLabel(message) ?: continue
            return QuanemexCloudPromptLookup.Found(message.messageId, text)
        }
        return null
    }

    /** Prefers the attachment title over the visible text of a user prompt. */
    fun promptLabel(message: ChatMessage): String? =
        visibleUserText(message)?.let {
            QuanemexChatSessionPolicy.attachmentTitle(message) ?: it
        }

    suspend fun lookup(
        before: String,
        maxPages: Int = LOOKUP_PAGE_LIMIT,
        fetch: suspend (String) -> QuanemexCloudPromptPage,
    ): QuanemexCloudPromptLookup {
        // The starting cursor is seeded, so a page that hands back an already-used cursor stops as
        // Unavailable instead of looping.
        val seen = mutableSetOf(before)
        var cursor = before
        for (pageIndex in 0 until maxPages) {
            val page = try {
                fetch(cursor)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                return QuanemexCloudPromptLookup.Unavailable
            }
            newestVisiblePrompt(page.rows)?.let { return it }
            if (!page.hasMore) return QuanemexCloudPromptLookup.HistoryStart
            // The next cursor is accepted only from a nonempty page, when non-blank and not seen
            // before. Otherwise paging stops as Unavailable.
            val nextCursor = page.cursor
                ?.takeIf { page.rows.isNotEmpty() && it.isNotBlank() && seen.add(it) }
                ?: return QuanemexCloudPromptLookup.Unavailable
            cursor = nextCursor
        }
        // Reached after maxPages fetches without a result. With maxPages zero, nothing is fetched.
        return QuanemexCloudPromptLookup.Unavailable
    }

    /** True when the owner key is missing although older history and paper content exist. */
    fun ownerUnknown(ownerKey: String?, hasOlder: Boolean, paperNonEmpty: Boolean): Boolean =
        ownerKey == null && hasOlder && paperNonEmpty
}
