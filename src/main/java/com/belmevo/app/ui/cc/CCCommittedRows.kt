/*
 * Turns a window of conversation entries into one flat list of display blocks, converting an entry
 * again only when its source, hidden state or media state has changed. The cache keeps parallel
 * per-slot arrays for the entry, hidden flag, exhausted flag, converted segment and shape bits,
 * indexed relative to the window start. Each rows call matches the new window against those arrays
 * by shifting indices. A language change drops every cached conversion. The top-level functions
 * turn one entry into its main block plus any attached image rows.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.util.L10n
import com.belmevo.app.ui.chat.outgoingMessageTime
import com.belmevo.app.util.stripQuanemexSendMarker
import org.json.JSONObject

/**
 * Caches per-entry block conversions keyed by source entry and hidden/media
 * state, and rebuilds the flattened row list only when something changed.
 */
internal class CCCommittedRows(
    private val convert: (CCEntry, Int, Boolean, Boolean) -> List<CCBlock> = ::ccCommittedRows
) {
    /**
     * The last flattened result; when a call changes nothing, this same list instance is returned.
     */
    private var rows: List<CCBlock> = emptyList()
    /**
     * Together with start, this describes the cached window: slot i holds the entry at absolute
     * index start + i, and only slots below size are valid.
     */
    private var size = 0
    private var start = 0
    /**
     * Null until the first call, so the first call always counts as a language change.
     */
    private var language: Boolean? = null
    private var sources: Array<CCEntry?> = emptyArray()
    private var hiddenFlags = BooleanArray(0)
    private var exhaustedFlags = BooleanArray(0)
    private var segments: Array<List<CCBlock>?> = emptyArray()
    /**
     * Bit flags for each slot from shapeOf, kept so that an unchanged entry instance need not be
     * inspected again.
     */
    private var shapes = ByteArray(0)
    /**
     * Counts calls to convert, that is, entries that could not reuse a cached segment.
     */
    var conversions = 0L
        private set

    fun rows(
        entries: List<CCEntry>,
        startIndex: Int,
        hiddenBefore: Boolean = false,
        mediaExhausted: (Int) -> Boolean
    ): List<CCBlock> {
        // The hidden state carries forward through the loop: each user entry sets it from its own
        // flag, and each later non-user entry inherits it, while hiddenBefore seeds it for entries
        // before the first user entry in the window.
        var hidden = hiddenBefore
        val currentLanguage = L10n.isZh()
        if (language != currentLanguage) {
            language = currentLanguage
            // Translated labels make every cached conversion stale, but the
            // column arrays can be safely reused.
            size = 0
            rows = emptyList()
        }

        // Reuse the arrays in place when the start is unchanged and they are
        // large enough; otherwise grow by half or start from fresh arrays.
        val previousSize = size
        val previousStart = start
        // Maps new slots to old ones: if the previous window started at 10 and this one starts at
        // 12, shift is 2, so new slot 0 reads old slot 2.
        val shift = startIndex - previousStart
        val canCopyAll = shift == 0
        // One and a half times the entry count, so 10 entries give 15 slots.
        val incomingCapacity = entries.size / 2 + entries.size
        val retainedCapacity = sources.size
        // Arrays can be reused in place only when the start is unchanged, because each slot is
        // then written at the same index it is read from.
        val useRetainedCapacity = canCopyAll && entries.size <= retainedCapacity
        val capacity = if (useRetainedCapacity) retainedCapacity else incomingCapacity
        val nextSources: Array<CCEntry?> =
            when {
                useRetainedCapacity -> sources
                canCopyAll -> sources.copyOf(capacity)
                else -> arrayOfNulls(capacity)
            }
        val nextHiddenFlags: BooleanArray =
            when {
                useRetainedCapacity -> hiddenFlags
                canCopyAll -> hiddenFlags.copyOf(capacity)
                else -> BooleanArray(capacity)
            }
        val nextExhaustedFlags: BooleanArray =
            when {
                useRetainedCapacity -> exhaustedFlags
                canCopyAll -> exhaustedFlags.copyOf(capacity)
                else -> BooleanArray(capacity)
            }
        val nextSegments: Array<List<CCBlock>?> =
            when {
                useRetainedCapacity -> segments
                canCopyAll -> segments.copyOf(capacity)
                else -> arrayOfNulls(capacity)
            }
        val nextShapes: ByteArray =
            when {
                useRetainedCapacity -> shapes
                canCopyAll -> shapes.copyOf(capacity)
                else -> ByteArray(capacity)
            }
        // The cached flattened prefix can be kept only when the start is unchanged and the list
        // did not shrink.
        var appendOnly = canCopyAll && entries.size >= previousSize
        // A different size or start always forces a new flattened list; otherwise only a
        // conversion sets this.
        var changed = !(entries.size == previousSize && canCopyAll)

        for (index in entries.indices) {
            val entry = entries[index]
            val absolute = startIndex + index
            val previousAbsolute = index + shift
            val previousEntry =
                if (previousAbsolute in 0 until previousSize) sources[previousAbsolute] else null
            val sameSource = previousEntry === entry
            // Shape bits are recomputed only when the slot now holds a different entry instance.
            val shape = if (sameSource) shapes[previousAbsolute].toInt() else shapeOf(entry)
            if ((shape and USER) != 0) hidden = (shape and HIDDEN_USER) != 0
            val carriesMedia = (shape and CARRIES_MEDIA) != 0
            // The callback is consulted only for entries that carry media.
            val exhausted = carriesMedia && mediaExhausted(absolute)
            // An entry that is equal but a different instance can still reuse its segment, as long
            // as the hidden and exhausted states it was converted under still match.
            val reusable =
                previousEntry != null &&
                    hiddenFlags[previousAbsolute] == hidden &&
                    exhaustedFlags[previousAbsolute] == exhausted &&
                    (sameSource || previousEntry == entry)

            // The slot write is skipped only when the retained arrays already hold this very
            // instance at this index with matching states.
            if (!reusable || !sameSource || !useRetainedCapacity) {
                val rendered =
                    if (reusable) {
                        // This reads the old segments array before the slot is overwritten; with
                        // retained arrays the read and write indices are the same because shift is
                        // zero.
                        segments[previousAbsolute]!!
                    } else {
                        // A conversion inside the previous range invalidates
                        // the cached flattened prefix.
                        conversions++
                        if (index < previousSize) appendOnly = false
                        changed = true
                        convert(entry, absolute, hidden, exhausted)
                    }
                nextSources[index] = entry
                nextHiddenFlags[index] = hidden
                nextExhaustedFlags[index] = exhausted
                nextSegments[index] = rendered
                nextShapes[index] = shape.toByte()
            }
        }

        // Drop references past the new end.
        for (index in entries.size until previousSize.coerceAtMost(nextSources.size)) {
            nextSources[index] = null
            nextSegments[index] = null
        }

        sources = nextSources
        hiddenFlags = nextHiddenFlags
        exhaustedFlags = nextExhaustedFlags
        segments = nextSegments
        shapes = nextShapes
        start = startIndex
        size = entries.size
        if (!changed) return rows

        // Append only the new tail when the cached prefix is still valid;
        // otherwise flatten every segment again.
        val flattened = ArrayList<CCBlock>(maxOf(rows.size, size) + 16)
        if (appendOnly) flattened.addAll(rows)
        // For example, if 8 cached entries grow to 11, only segments 8 to 10 are appended after
        // the old rows.
        for (index in (if (appendOnly) previousSize else 0) until size) {
            val rendered = nextSegments[index]!!
            if (rendered.size == 1) {
                flattened += rendered[0]
            } else {
                for (block in rendered) flattened += block
            }
        }
        rows = flattened
        return rows
    }

    /**
     * Gives the hidden state recorded for the entry at an absolute index in the last window, or
     * null when the index lies outside it.
     */
    fun hiddenAfter(absolute: Int): Boolean? {
        val index = absolute - start
        return if (index in 0 until size) hiddenFlags[index] else null
    }

    private companion object {
        const val USER = 1
        const val HIDDEN_USER = 2
        const val CARRIES_MEDIA = 4

        /**
         * A hidden user entry with media gives 1 or 2 or 4, which is 7; a non-user entry can have
         * only the media bit.
         */
        fun shapeOf(entry: CCEntry): Int {
            var value =
                if (entry.kind == "user_text") {
                    USER or if (entry.hiddenOnOfficialWindow) HIDDEN_USER else 0
                } else 0
            if (CCUserAttachmentPolicy.carriesMedia(entry)) value = value or CARRIES_MEDIA
            return value
        }
    }
}

/**
 * Produces the main block for one entry, forced to hidden when hidden is set. For user text it
 * then adds one image row per image attachment, with an id built from the stable id, the image
 * position and the absolute index. Each image row is marked unavailable when media is exhausted or
 * that image's own source failed.
 */
fun ccCommittedRows(
    entry: CCEntry,
    absoluteIndex: Int,
    hidden: Boolean,
    mediaExhausted: Boolean
): List<CCBlock> {
    val rows = ArrayList<CCBlock>(1)
    ccCommittedBlock(entry, absoluteIndex, mediaExhausted)?.let {
        rows += if (hidden) {
            it.copy(hiddenOnOfficialWindow = true)
        } else {
            it
        }
    }
    // User messages get one extra image row per attached image.
    if (entry.kind == "user_text") {
        CCUserAttachmentPolicy.images(entry.media).forEachIndexed { index, media ->
            rows += CCBlock(
                id = CCUserAttachmentPolicy.imageRowId(
                    entry.stableId,
                    index,
                    absoluteIndex
                ),
                kind = CCBlockKind.Image,
                text = media.filename.orEmpty(),
                sourceIndex = absoluteIndex,
                media = media,
                mediaUnavailable = mediaExhausted || CCUserAttachmentPolicy.sourceFailed(media)
            )
        }
    }
    return rows
}

private fun ccCommittedBlock(
    e: CCEntry,
    absoluteIndex: Int,
    mediaExhausted: Boolean
): CCBlock? {
    val id = ccCommittedBlockId(e.stableId, absoluteIndex)
    // Blank thinking text, and unknown kinds with null or blank text, give null, so the entry adds
    // no main row.
    val block = when (e.kind) {
        "user_text" -> CCBlock(
            id,
            CCBlockKind.User,
            CCUserAttachmentPolicy.bubbleText(
                stripQuanemexSendMarker(e.text.orEmpty()),
                e.media
            ),
            files = CCUserAttachmentPolicy.fileNames(e.media),
            sentAt = outgoingMessageTime(e.timestamp),
        )
        "image" -> CCBlock(
            id, CCBlockKind.Image, e.text.orEmpty(),
            media = e.media,
            mediaUnavailable = mediaExhausted || CCUserAttachmentPolicy.sourceFailed(e.media),
            toolImage = CCUserAttachmentPolicy.isToolImage(e)
        )
        "assistant_text" -> CCBlock(
            id, CCBlockKind.Assistant, e.text.orEmpty(),
            statsLine = e.outputTokens?.let { "$it tokens" }
        )
        "thinking" -> e.text.orEmpty().takeIf { it.isNotBlank() }?.let {
            CCBlock(
                id, CCBlockKind.Thinking, e.text.orEmpty()
            )
        }
        "tool_use" -> CCBlock(
            id, CCBlockKind.ToolUse, ccToolArgSummary(e),
            toolName = e.name, inputJson = e.inputJson,
            toolUseId = e.uuid
        )
        "tool_result" -> CCBlock(
            id, CCBlockKind.ToolResult, e.text.orEmpty(), isError = e.isError,
            toolUseId = e.toolUseId
        )
        "system" -> CCBlock(
            id, CCBlockKind.System, e.text.orEmpty(), subtype = e.subtype
        )
        else -> e.text?.takeIf { it.isNotBlank() }?.let {
            CCBlock(
                id, CCBlockKind.System, it
            )
        }
    }
    // The source index is attached here once for every kind, rather than in each constructor call.
    return block?.copy(sourceIndex = absoluteIndex)
}

/**
 * Summarises tool input as the value of the first key present, in the listed order, so
 * {"path":"a","command":"ls"} gives ls. Missing input, JSON that cannot be parsed, or input with
 * none of the keys gives an empty string.
 */
private fun ccToolArgSummary(e: CCEntry): String {
    val raw = e.inputJson ?: return ""
    return try {
        val o = JSONObject(raw)
        listOf(
            "command",
            "file_path",
            "path",
            "pattern",
            "url",
            "description",
            "prompt",
            "query"
        ).firstNotNullOfOrNull { key ->
            if (o.has(key)) o.optString(key, "") else null
        } ?: ""
    } catch (_: Exception) {
        ""
    }
}
