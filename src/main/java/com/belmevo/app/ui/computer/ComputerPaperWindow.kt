package com.belmevo.app.ui.computer

import com.belmevo.app.ui.cc.CCPaperWindowRequest

/**
 * Identifier-anchored window over a loaded ComputerChat message list.
 *
 * This anchors [firstId]/[lastId] to message ids instead of positions, so the window follows
 * its rows when the list around them changes.
 */
data class ComputerPaperWindow(
    val firstId: String? = null,
    val lastId: String? = null,
    val seenSends: Int = 0,
    val locateId: String? = null,
) {
    /**
     * A null lastId means the window follows the newest row.
     */
    val detached: Boolean get() = lastId != null

    data class Resolved(
        val window: ComputerPaperWindow,
        val start: Int,
        val end: Int,
        val total: Int,
    ) {
        val reachesNewest: Boolean get() = end == total
        val size: Int get() = end - start
    }

    /**
     * Resolves the id-anchored window against the current loaded list. A [lastId] missing from
     * [rows] falls back to the newest row, a missing [firstId] to 80 rows before the end.
     */
    fun resolve(
        rows: List<ComputerChatMessage>,
        position: (String) -> Int?,
    ): Resolved {
        if (rows.isEmpty()) {
            return Resolved(copy(firstId = null, lastId = null), 0, 0, 0)
        }
        // Ids resolve to indices; the +1 makes end exclusive, e.g. lastId at index 9 gives end 10.
        var end = lastId?.let { position(it)?.plus(1) } ?: rows.size
        var last = lastId
        // A last id that resolves to the newest row is dropped, so the window follows new rows
        // again.
        if (lastId != null && end == rows.size) {
            last = null
        }
        // Default window is 80 rows; a window wider than 2000 rows is cut back to the default.
        var start = firstId?.let { position(it) } ?: maxOf(0, end - 80)
        // An inverted pair of anchors falls back to the newest 80 rows, following the end.
        if (start >= end) {
            start = maxOf(0, rows.size - 80)
            end = rows.size
            last = null
        } else if (end - start > 2000) {
            start = maxOf(0, end - 80)
        }
        return Resolved(
            window = copy(firstId = rows[start].id, lastId = last),
            start = start,
            end = end,
            total = rows.size,
        )
    }

    fun toLatest(): ComputerPaperWindow = ComputerPaperWindow(seenSends = seenSends)

    fun afterSends(count: Int): ComputerPaperWindow {
        if (count == seenSends) return this
        // New sends pull a detached window back to the newest rows; an attached one only records
        // the count.
        return if (detached) ComputerPaperWindow(seenSends = count) else copy(seenSends = count)
    }

    fun locate(
        rows: List<ComputerChatMessage>,
        position: Int,
    ): ComputerPaperWindow {
        // 12 rows of context on each side of the located row.
        val start = maxOf(0, position - 12)
        // end is inclusive here; a window reaching the last row keeps lastId null so it stays
        // attached.
        val end = minOf(rows.size - 1, position + 12)
        return copy(
            firstId = rows[start].id,
            lastId = if (end == rows.size - 1) null else rows[end].id,
            locateId = rows[position].id,
        )
    }

    /** Id-anchored window moves. */
    companion object {
        fun attachOlder(r: Resolved, rows: List<ComputerChatMessage>): ComputerPaperWindow =
            r.window.copy(firstId = rows[maxOf(0, r.start - 80)].id)

        fun attachNewer(r: Resolved, rows: List<ComputerChatMessage>): ComputerPaperWindow {
            // Inclusive index of the new last row, e.g. end 100 gives 179.
            val last = r.end + 80 - 1
            return r.window.copy(lastId = if (last >= rows.size - 1) null else rows[last].id)
        }

        fun unloadHead(r: Resolved, rows: List<ComputerChatMessage>, before: Int): ComputerPaperWindow {
            // A cut at or outside the window's edges leaves it unchanged, so at least one row
            // remains.
            if (before <= r.start || before >= r.end) return r.window
            return r.window.copy(firstId = rows[before].id)
        }

        fun unloadTail(r: Resolved, rows: List<ComputerChatMessage>, from: Int): ComputerPaperWindow {
            if (from <= r.start || from >= r.end) return r.window
            // from is exclusive, so the row before it becomes the last one kept.
            return r.window.copy(lastId = rows[from - 1].id)
        }

        fun apply(request: CCPaperWindowRequest, r: Resolved, rows: List<ComputerChatMessage>): ComputerPaperWindow =
            when (request) {
                CCPaperWindowRequest.AttachOlder -> attachOlder(r, rows)
                CCPaperWindowRequest.AttachNewer -> attachNewer(r, rows)
                is CCPaperWindowRequest.UnloadHead -> unloadHead(r, rows, request.before)
                is CCPaperWindowRequest.UnloadTail -> unloadTail(r, rows, request.from)
            }

        fun keep(r: Resolved, rows: List<ComputerChatMessage>, from: Int, to: Int): ComputerPaperWindow {
            // maxOf keeps the bounds ordered when the resolved window is empty.
            val start = from.coerceIn(r.start, maxOf(r.start, r.end - 1))
            // A to at or past end keeps the current lastId, including null.
            val last = if (to >= r.end) r.window.lastId else rows[maxOf(start, to - 1)].id
            return r.window.copy(firstId = rows[start].id, lastId = last)
        }

        /** The latest user row before [start], or null if there is none. */
        fun ownerBefore(rows: List<ComputerChatMessage>, start: Int): ComputerChatMessage? {
            // minOf lets a start past the end search from the newest row.
            for (i in minOf(start, rows.size) - 1 downTo 0) if (rows[i].role == "user") return rows[i]
            return null
        }
    }
}
