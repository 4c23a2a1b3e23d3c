package com.belmevo.app.ui.cc

import kotlin.LazyThreadSafetyMode

/**
 * 粘性阅读判定：给定 [rows] 与谓词 [isSticky]，预计算粘项（kind=User 且满足谓词）位置；
 * 查询时按可视项找位置不超过它的最后一个粘项。
 *
 * 可视项以行识别键（key）加 hint 下标标识：先用 hint 下标校验，
 * 不匹配时降级为按 id 查表。
 */
internal class CCStickyReading(
    private val rows: List<CCBlock>,
    isSticky: (CCBlock) -> Boolean,
) {
    /**
     * Positions are in ascending row order, which the binarySearch below relies on.
     */
    private val stickyPositions: IntArray = rows.indices
        .filter { rows[it].kind == CCBlockKind.User && isSticky(rows[it]) }
        .toIntArray()

    /** id → 条目下标首次出现位置；懒建，仅降级路径触发。 */
    private val positionById: Map<String, Int> by lazy(LazyThreadSafetyMode.NONE) {
        HashMap<String, Int>(rows.size * 2).apply {
            // With duplicate ids, the first row wins.
            rows.forEachIndexed { i, b -> putIfAbsent(b.id, i) }
        }
    }

    private fun positionOf(key: Any?, hint: Int): Int {
        // If the hint matches, the map lookup is skipped and the map is never built.
        if (hint in rows.indices && rows[hint].id == key) return hint
        return (key as? String)?.let { positionById[it] } ?: -1
    }

    /**
     * 可视命中对 <= 头屏中轴的最后一个可视项即「正读的那页」；找不到对应粘项时回退首个粘项。
     */
    fun readingUser(visibleAtOrAboveMiddle: List<Pair<Any?, Int>>): CCBlock? {
        if (stickyPositions.isEmpty()) return null
        return readingUserAtOrAbove(visibleAtOrAboveMiddle)
            ?: rows[stickyPositions[0]]
    }

    /**
     * 可视命中对 <= 头屏中轴的最后一个可视项即「正读的那页」起点。
     * 与 [readingUser] 不同：不做回退。
     */
    fun readingUserAtOrAbove(visibleAtOrAboveMiddle: List<Pair<Any?, Int>>): CCBlock? {
        if (stickyPositions.isEmpty()) return null
        val basePos = visibleAtOrAboveMiddle.asReversed()
            .firstNotNullOfOrNull { (key, idx) -> positionOf(key, idx).takeIf { it >= 0 } }
        if (basePos == null) return null
        // 取位置不超过基页的最后一个粘项。
        var k = stickyPositions.binarySearch(basePos)
        // For a miss, binarySearch returns -(insertionPoint) - 1, so this selects the sticky
        // position just before. With positions [2, 7] and base 5, it returns -2 and k becomes 0
        // (row 2). With base 1, k becomes -1, so there is no sticky row.
        if (k < 0) k = -k - 2          // 未命中时取紧前的粘项
        if (k < 0) return null
        return rows[stickyPositions[k]]
    }

    /** What one layout of the transcript tells: the question read, where to come back, whether rows showed. */
    data class Public(val owner: CCReadingOwner?, val position: CCReadingPosition, val present: Boolean)

    private var published: Public? = null

    /**
     * [visible] holds the (id, row index) of the rows on screen, top first. Returns null while
     * nothing is laid out or when the reading is unchanged since the last call.
     */
    fun publish(
        visible: List<Pair<String, Int>>,
        totalItems: Int,
        viewportStart: Int,
        viewportEnd: Int,
        atListEnd: Boolean,
    ): Public? {
        if (totalItems <= 0 || viewportEnd <= viewportStart || visible.isEmpty()) return null
        val next = Public(
            owner = readingUser(visible)?.let { CCReadingOwner.Row(it.id) } ?: CCReadingOwner.NoQuestion,
            position = CCReadingPosition(anchorId = visible.first().first, offset = 0, followTail = atListEnd),
            present = visible.any { (id, _) -> !id.startsWith("pending-") },
        )
        if (next == published) return null
        published = next
        return next
    }
}

/** A user row counts as a question unless it is text the app injected itself. */
internal fun isStickyUserQuestion(block: CCBlock): Boolean = !CCSyntheticUserInjection.matches(block.text)
