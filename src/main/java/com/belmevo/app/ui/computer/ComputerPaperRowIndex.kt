/*
 * Keeps an id-to-index cache beside a MutableStateFlow of chat rows so rows can be found quickly
 * and the end of the list rewritten. applyEvent hands a tail slice to
 * ComputerV2RelayPolicy.applyEvent, converts the result back and publishes a new list only when
 * rows differ. The cache is valid only for the list reference held in positionsOf. append and
 * replaceTail patch it when it still matches, and other changes leave it to be rebuilt on the next
 * lookup. localRowIds holds locally appended rows and pulls every relay slice back so that it
 * includes them.
 */
package com.belmevo.app.ui.computer

import com.belmevo.app.data.remote.QuanemexCloudAPI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.max
import kotlin.math.min

/**
 * 持有纸面行列表
 * 用于 O(1) 行定位与尾部替换
 */
class ComputerPaperRowIndex(private val rows: MutableStateFlow<List<ComputerChatMessage>>) {
    /**
     * 上次 applyEvent 中参与桥接的真实行数
     */
    var lastRelayRows: Int = 0
        private set

    private var positions: HashMap<String, Int> = HashMap()
    // positions 所缓存的列表引用
    // 若 rows 已变化 则在下次使用前进行重建
    private var positionsOf: List<ComputerChatMessage>? = null
    // 本地追加且仍在发送中的行 ID 集合
    private val localRowIds: MutableSet<String> = mutableSetOf()

    /**
     * 在指定行列表中定位指定 ID 对应的索引
     * 采用尾部优先线性扫描 + 惰性缓存表；缓存不属于该列表时先按该列表重建
     */
    fun position(paper: List<ComputerChatMessage>, id: String): Int? {
        // 先在最后 RELAY_TAIL_ROWS 行内倒序线性扫描
        val minIndex = paper.size - RELAY_TAIL_ROWS
        // A tail hit returns the last matching index among the final 64 rows: with 100 rows,
        // minIndex is 36. With fewer than 64 rows the whole list is scanned, and a miss still
        // builds the cache.
        for (idx in paper.indices.reversed()) {
            if (idx < minIndex) break
            if (paper[idx].id == id) return idx
        }
        // 定位缓存索引表
        if (positionsOf !== paper) {
            positions = positionIndex(paper)
            positionsOf = paper
        }
        return positions[id]
    }

    /** 在当前纸面上定位指定 ID 对应的列表索引 */
    fun position(id: String): Int? = position(rows.value, id)

    /** 是否仍有本地发送中的行留在当前纸面上 */
    fun hasPendingSend(): Boolean = localRowIds.any { position(it) != null }

    /**
     * lastRelayRows is set before the policy runs, so it holds the slice size even when no row
     * changes. The returned snapshot's positionOffset is the slice start.
     */
    fun applyEvent(
        event: ComputerRelayEvent,
        state: ComputerPaperSnapshot,
        watchingSessionId: String,
    ): ComputerPaperSnapshot {
        val paper = rows.value
        val relayStart = relayStart(paper, event)
        val relayRows = paper.subList(relayStart, paper.size)
        lastRelayRows = relayRows.size
        val relayState = ComputerV2RelayPolicy.applyEvent(
            state.copy(
                messages = relayRows.map { row ->
                    ComputerRelayMessage(
                        id = row.id,
                        role = row.role,
                        text = row.text,
                        card = row.card,
                        linkJson = row.linkJson,
                        images = row.images,
                        sentAt = row.sentAt,
                    )
                },
                positionOffset = relayStart,
            ),
            event,
            watchingSessionId,
        )
        // 保留原图签名
        // 仅在图像本身确实变化时替换
        val imageIdentities = ComputerPaperImage.identities(relayRows.map { it.images })
        val currentById = relayRows.associateBy { it.id }
        val nextRelayRows = relayState.messages.map { message ->
            val relayRow = ComputerChatMessage(
                id = message.id,
                role = message.role,
                text = message.text,
                card = message.card,
                linkJson = message.linkJson,
                images = ComputerPaperImage.keepingSignatures(message.images, imageIdentities),
                // 桥接消息缺少发送时间时沿用原行的时间
                sentAt = message.sentAt ?: currentById[message.id]?.sentAt,
            )
            // The existing row is reused when it equals the rebuilt row once its errorInfo is
            // cleared, so it keeps its errorInfo and the comparison below sees no change.
            currentById[message.id]?.takeIf { it.copy(errorInfo = null) == relayRow } ?: relayRow
        }
        if (nextRelayRows != relayRows) {
            replaceTail(paper, relayStart, nextRelayRows)
        }
        return relayState
    }

    /**
     * 桥接改写起始点
     */
    private fun relayStart(
        paper: List<ComputerChatMessage>,
        event: ComputerRelayEvent,
    ): Int {
        var start = paper.size
        val minimum = max(0, paper.size - RELAY_TAIL_ROWS)
        var back = paper.size - 1
        while (back >= 0 && (paper[back].id == "live-assistant" || paper[back].id.startsWith("live-tool-"))) {
            start = back
            back--
        }
        // The slice always covers at least the last 64 rows. With 100 rows and no live rows, start
        // is min(36, 100) = 36; with 10 rows it is 0.
        start = min(minimum, start)
        // Rows named by the event or still pending locally move the start earlier, even past the
        // 64-row window.
        event.messages?.forEach { message ->
            position(paper, message.id)?.let { start = min(start, it) }
        }
        localRowIds.forEach { id ->
            position(paper, id)?.let { start = min(start, it) }
        }
        return start
    }

    /**
     * 尾部替换桥接行
     * 一次性构建新列表
     */
    private fun replaceTail(
        paper: List<ComputerChatMessage>,
        start: Int,
        replacement: List<ComputerChatMessage>,
    ) {
        val next = ArrayList<ComputerChatMessage>(start + replacement.size)
        next.addAll(paper.subList(0, start))
        next.addAll(replacement)
        val oldTailIds = paper.subList(start, paper.size).mapTo(HashSet()) { it.id }
        val nextTailIds = replacement.mapTo(HashSet()) { it.id }
        localRowIds.removeAll { it in oldTailIds && it !in nextTailIds }
        // This is checked before rows.value is written. If the cache belonged to another list it
        // stays stale, and position() rebuilds it later.
        val unchangedPositions = positionsOf === paper
        rows.value = next
        if (!unchangedPositions) return
        oldTailIds.forEach {
            if ((positions[it] ?: -1) >= start) positions.remove(it)
        }
        // New ids get start + idx, so start 36 and idx 2 gives 38. Ids already cached before start
        // keep their first-occurrence index.
        replacement.forEachIndexed { idx, message ->
            if (positions[message.id] == null) positions[message.id] = start + idx
        }
        positionsOf = next
    }

    /** 追加指定行 仅在缓存仍隶属于旧列表时同步更新缓存 */
    fun append(row: ComputerChatMessage, local: Boolean = false) {
        if (local) localRowIds.add(row.id)
        val paper = rows.value
        val next = paper + row
        val unchanged = positionsOf === paper
        rows.value = next
        if (unchanged) {
            // The new row's index is the old size, and putIfAbsent keeps an earlier index for a
            // duplicate id.
            positions.putIfAbsent(row.id, paper.size)
            positionsOf = next
        }
    }

    /** 移除指定行 */
    fun withdraw(id: String) {
        // The id leaves the pending set even when it is not found. The cache is not patched
        // because the new list reference triggers a rebuild.
        localRowIds.remove(id)
        val index = position(id) ?: return
        val next = rows.value.toMutableList()
        next.removeAt(index)
        rows.value = next
    }

    /**
     * 接管新的行列表及其定位表，并只保留仍在其中的本地行。
     */
    fun adopt(page: List<ComputerChatMessage>, map: HashMap<String, Int>) {
        // The map is taken as page's index without checking, and local ids absent from it stop
        // counting as pending.
        rows.value = page
        positions = map
        positionsOf = page
        localRowIds.retainAll { map.containsKey(it) }
    }

    class PreparedPage(
        val rows: List<ComputerChatMessage>?,
        val positions: HashMap<String, Int>,
    )

    companion object {
        /** 每次执行桥接时 仅从尾部这么多行内取锚点 */
        const val RELAY_TAIL_ROWS = 64

        fun positionIndex(rows: List<ComputerChatMessage>): HashMap<String, Int> {
            val result = HashMap<String, Int>(rows.size * 2)
            // For a duplicated id the first index wins.
            rows.forEachIndexed { index, row -> result.putIfAbsent(row.id, index) }
            return result
        }

        // 与当前行逐项比较 相同则复用原对象；整页无变化时 rows 为 null
        fun preparePage(
            page: List<QuanemexCloudAPI.ComputerMessage>,
            current: List<ComputerChatMessage>,
        ): PreparedPage {
            val identities = ComputerPaperImage.identities(current.map { it.images })
            var changed = page.size != current.size
            val rows = ArrayList<ComputerChatMessage>(page.size)
            page.forEachIndexed { index, message ->
                val fresh = ComputerChatMessage(
                    id = message.id,
                    role = message.role,
                    text = message.text,
                    card = message.card,
                    errorInfo = message.errorInfo,
                    linkJson = message.linkJson,
                    images = ComputerPaperImage.keepingSignatures(message.images, identities),
                    sentAt = message.sentAt,
                )
                // Rows are matched by index, not id, so one row inserted at the front marks the
                // page changed.
                val row = current.getOrNull(index)?.takeIf { it == fresh } ?: fresh.also { changed = true }
                rows.add(row)
            }
            // Example: with 3 equal rows in both lists the result is PreparedPage(null, empty
            // map), and a fourth page row sets changed through the size check.
            return if (changed) PreparedPage(rows, positionIndex(rows)) else PreparedPage(null, HashMap())
        }
    }
}
