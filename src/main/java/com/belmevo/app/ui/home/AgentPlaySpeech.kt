package com.belmevo.app.ui.home

import com.belmevo.app.data.crypto.E2ECrypto
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.util.L10n
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Builds the utterances Agent Play speaks from a snapshot of session transcript entries.
 */
object AgentPlaySpeech {

    /** Engine token -> display name used in spoken status lines. */
    fun engineDisplayName(engine: String): String = when (engine) {
        "codex" -> "Codex"
        "claudecode", "cc" -> "Claude Code"
        "cursor" -> L10n.cursorTitle
        "grokbuild" -> L10n.grokTitle
        "dsh" -> "DeepSeek Harness"
        else -> "Next"
    }

    /** Cursor history: only this many trailing events are loaded. */
    const val CURSOR_TAIL_EVENTS = 200

    /** Sequence to load Cursor history after, so that only the last [CURSOR_TAIL_EVENTS] events come back. */
    fun cursorHistoryAfter(latestEventSequence: Int?): Int =
        ((latestEventSequence ?: 0).coerceAtLeast(0) - CURSOR_TAIL_EVENTS).coerceAtLeast(0)

    /**
     * Cross-agent timeline source: normalize one (kind, text, isUser, timestamp) item into a
     * speakable entry. User items become user text; non-blank assistant text becomes assistant
     * text; everything else yields null.
     */
    fun spokenEntry(kind: String, text: String, isUser: Boolean = false, timestamp: String? = null): CCEntry? = when {
        // User items are kept even when blank and keep their timestamp. Assistant items drop it,
        // since only the last user timestamp drives the working-minutes line.
        isUser || kind == "user" -> entry("user_text", text, timestamp = timestamp)
        (kind == "text" || kind == "assistant") && text.isNotBlank() ->
            entry("assistant_text", text)
        else -> null
    }

    /** Grok timeline (kind=text -> assistant, kind=user -> human) into speakable entries; [isUser] marks user turns by index. */
    fun entriesFromGrok(turns: List<Pair<String, String>>, isUser: (Int) -> Boolean = { false }): List<CCEntry> =
        turns.mapIndexedNotNull { i, (kind, text) -> spokenEntry(kind, text, isUser(i), null) }

    /** Cursor blocks (kind=text -> assistant, thinking -> skipped here) into speakable entries. */
    fun entriesFromCursorBlocks(blocks: List<Pair<String, String>>): List<CCEntry> =
        blocks.mapNotNull { (kind, text) -> spokenEntry(kind, text) }

    /** Clamped working minutes from an explicit started-at clock; 0 when no start is known. */
    fun workingMinutes(startedAtMs: Long?, nowMs: Long = System.currentTimeMillis()): Int {
        // Integer division floors, so 150_000 ms is 2 minutes. A start later than now clamps to 0.
        startedAtMs ?: return 0
        return ((nowMs - startedAtMs) / 60_000L).toInt().coerceAtLeast(0)
    }

    private fun entry(
        kind: String,
        text: String? = null,
        subtype: String? = null,
        timestamp: String? = null
    ) = com.belmevo.app.data.model.CCEntry(
        kind = kind,
        text = text,
        name = null,
        inputJson = null,
        isError = false,
        subtype = subtype,
        timestamp = timestamp
    )


    /**
     * State-dependent utterance source:
     * - If the last user message has no assistant response (and no abort marker),
     *   the agent is working: speak an in-progress line with the accumulated
     *   minutes, computed from the user message's timestamp (only up to 60 minutes);
     *   when that timestamp is missing or unreadable, use [liveWorkingMinutes] instead.
     * - Otherwise read the newest assistant turn (brief default).
     * - No transcript data -> "no session yet" line.
     */
    fun agentPlayScript(
        entries: List<com.belmevo.app.data.model.CCEntry>,
        sessionId: String,
        engineName: String,
        brief: Boolean = true,
        now: Instant = Instant.now(),
        liveWorkingMinutes: Int? = null,
        decrypt: (String, String) -> String,
        isEnvelope: (String) -> Boolean = { E2ECrypto.isEnvelope(it) }
    ): String {
        val lastUser = entries.indexOfLast { it.kind == "user_text" }
        if (lastUser >= 0) {
            // The slice includes the last user entry itself. Only entries after it can answer or
            // abort that turn.
            val after = entries.subList(lastUser, entries.size)
            val answered = after.any { it.kind == "assistant_text" }
            // An abort marker ends the turn like a reply, so an aborted turn never reads as still
            // running.
            val aborted = after.any { it.kind == "system" && (it.subtype == "turn_aborted") }
            if (!answered && !aborted) {
                val since = parseIso(entries[lastUser].timestamp)
                if (since != null) {
                    // If now precedes the timestamp, minutes go negative and fail the range check
                    // below.
                    val minutes = ((now.toEpochMilli() - since.toEpochMilli()) / 60_000L).toInt()
                    // Over 60 minutes, or negative, falls through to reading the last reply. It
                    // does not fall back to liveWorkingMinutes, which is used only when the
                    // timestamp is missing or unparseable.
                    if (minutes in 0..60) {
                        return L10n.AgentPlay.running(engineName, minutes)
                    }
                } else if (liveWorkingMinutes != null && liveWorkingMinutes >= 0) {
                    return L10n.AgentPlay.running(engineName, liveWorkingMinutes)
                }
            }
        }
        // An unanswered turn with no usable minutes also lands here and speaks the previous reply.
        return latestAssistantSpeech(entries, sessionId, brief, decrypt, isEnvelope)
            ?: L10n.AgentPlay.emptySession(engineName)
    }

    /**
     * Walk the session transcript upward and return the newest assistant message,
     * decrypted, then stripped of the visual layer so speech is pure meaning.
     * Returns null when no readable assistant message exists.
     */
    fun latestAssistantSpeech(
        entries: List<com.belmevo.app.data.model.CCEntry>,
        sessionId: String,
        brief: Boolean = true,
        decrypt: (String, String) -> String,
        isEnvelope: (String) -> Boolean = { E2ECrypto.isEnvelope(it) }
    ): String? {
        val last = entries.lastOrNull { it.kind == "assistant_text" } ?: return null
        // A null text is decrypted as an empty string rather than skipped.
        val plain = decrypt(sessionId, last.text ?: "")
        // decrypt may hand the envelope back unchanged, so its output is checked again.
        if (isEnvelope(plain)) return null // cannot decrypt; never voice ciphertext
        val speakable = speakableText(plain)
        if (speakable.isEmpty()) return null
        return if (brief) briefSpeech(speakable) else speakable
    }

    /** Strip code/tables/images/links and markdown noise; real sentences pass through untouched. */
    fun speakableText(raw: String): String {
        // Caps regex work on very long replies. Anything past 8000 chars is never spoken.
        var t = raw.take(8000)
        // Fences go first so later rules don't strip code contents. The lazy match closes each
        // block at its own fence; an unclosed fence stays as text.
        t = t.replace(Regex("```[\\s\\S]*?```"), L10n.AgentPlay.codeOmitted)
        // Images must go before links, or the link rule would leave "!alt" behind.
        t = t.replace(Regex("!\\[[^\\]]*\\]\\([^)]*\\)"), "")
        t = t.replace(Regex("\\[([^\\]]+)\\]\\([^)]*\\)"), "$1")
        // Any line starting with a pipe counts as a table row and is dropped whole.
        t = t.lines().filterNot { line -> line.trim().startsWith("|") }.joinToString("\n")
        t = t.replace(Regex("(?m)^#{1,6}\\s+"), "")
        t = t.replace(Regex("(?m)^\\s*[-*+]\\s+"), "")
        t = t.replace(Regex("(?m)^\\s*>\\s?"), "")
        // Also strips underscores and tildes inside ordinary words.
        t = t.replace(Regex("[`*_~#]"), "")
        t = t.replace(Regex("\\n{2,}"), "\n").trim()
        if (t.length > 600) {
            val cut = t.take(600)
            val boundary = cut.indexOfLast { it in BOUNDARY }
            // A 900-char text whose last boundary in the first 600 sits at index 540 keeps 541
            // chars, plus the truncation marker.
            t = if (boundary >= 0) cut.substring(0, boundary + 1) else cut
            t += L10n.AgentPlay.truncated
        }
        return t
    }

    /**
     * Brief mode (the play-button default): speech of up to 180 chars is returned as is.
     * Longer speech is cut to whole sentences up to ~160 chars, always keeping the first
     * sentence; when no sentence ends within the first 200 chars, the first 160 chars are used.
     */
    fun briefSpeech(speech: String): String {
        if (speech.length <= 180) return speech
        val sb = StringBuilder()
        var first = ""
        for (c in speech) {
            sb.append(c)
            // No sentence end within 201 chars: fall back to the first 160.
            if (first.isEmpty() && sb.length > 200) { first = sb.take(160).toString(); break }
            if (c in BOUNDARY) {
                // The first sentence is always kept, even past 160. With sentences of 100 and 80
                // chars, 180 exceeds 160, so only the first 100 are spoken.
                if (first.isNotEmpty() && first.length + sb.length > 160) break
                first += sb.toString(); sb.clear()
            } else if (first.length + sb.length > 200 && first.isNotEmpty()) break
        }
        // Reached for 181–200 chars with no boundary at all.
        val out = first.ifEmpty { speech.take(160) }
        return out.trim()
    }

    /**
     * A newline counts as a sentence end.
     */
    private const val BOUNDARY = "。.!?！？;；\n"

    fun parseIso(iso: String?): Instant? {
        if (iso.isNullOrEmpty()) return null
        // Tries the offset form when Instant.parse rejects the string.
        return runCatching { Instant.parse(iso) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
    }
}
