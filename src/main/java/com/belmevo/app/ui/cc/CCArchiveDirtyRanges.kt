/*
 * Collects index ranges of revised transcript entries and later turns the parts that fall inside
 * currently loaded runs into slice snapshots. mark merges cheaply against the last range only.
 * take sorts, clips each range to each run, re-merges, and copies entries. Every take call empties
 * the record, including ranges outside all runs.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCTranscriptSlice

/** 记录被修订条目的下标范围（与末尾范围相邻或重叠时合并），按可见条目出列为快照。 */
class CCArchiveDirtyRanges {
    private val ranges = ArrayList<IntRange>()

    fun mark(range: IntRange) {
        if (range.isEmpty()) return
        // Only the last range is checked: last 3..5 plus 6..8 gives 3..8, but 10..12 is appended.
        // Earlier ranges may overlap or be out of order.
        val last = ranges.lastOrNull()
        if (last != null && range.first <= last.last + 1 && range.last >= last.first - 1) {
            ranges[ranges.lastIndex] = IntRange(minOf(last.first, range.first), maxOf(last.last, range.last))
        } else ranges.add(range)
    }

    fun clear() = ranges.clear()
    val isEmpty: Boolean get() = ranges.isEmpty()

    /** 出列落在 entries 覆盖范围内的变更。 */
    fun take(entries: List<CCEntry>, startIndex: Int, total: Int): List<CCTranscriptSlice> {
        return take(listOf(startIndex to entries), total)
    }

    /** 出列落在任一可见块内的变更；调用后清空全部记录。 */
    fun take(runs: List<Pair<Int, List<CCEntry>>>, total: Int): List<CCTranscriptSlice> {
        // Sorting is needed because mark only merges with the tail.
        if (ranges.isEmpty()) return emptyList()
        val dirty = ranges.sortedBy { it.first }
        val snapshots = ArrayList<CCTranscriptSlice>()
        for ((startIndex, entries) in runs) {
            if (entries.isEmpty()) continue
            val visible = startIndex until (startIndex + entries.size)
            val visibleDirty = ArrayList<IntRange>()
            for (range in dirty) {
                // Clips to the run: dirty 2..9 against run 5..14 gives 5..9; disjoint pairs give
                // an empty range.
                val overlap = IntRange(maxOf(range.first, visible.first), minOf(range.last, visible.last))
                if (overlap.isEmpty()) continue
                val last = visibleDirty.lastOrNull()
                // Sorted by start, so adjacent or overlapping clipped ranges fold into one slice.
                if (last != null && overlap.first <= last.last + 1) visibleDirty[visibleDirty.lastIndex] =
                    IntRange(last.first, maxOf(last.last, overlap.last))
                else visibleDirty.add(overlap)
            }
            for (range in visibleDirty) {
                snapshots.add(
                    CCTranscriptSlice(
                        entries.subList(range.first - startIndex, range.last - startIndex + 1).toList(),
                        range.first,
                        total,
                    ),
                )
            }
        }
        // Ranges outside all runs are discarded too, not kept for later.
        ranges.clear()
        return snapshots
    }
}
