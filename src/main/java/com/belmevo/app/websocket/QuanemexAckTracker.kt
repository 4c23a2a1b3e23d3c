/*
 * Keeps one hard timeout per pending message id. track schedules a timer through the injected
 * function and tags it with a generation, and settle cancels it. A timer that fires removes its
 * entry and calls onTimeout. The release methods cancel timers without calling onTimeout.
 */
package com.belmevo.app.websocket

/**
 * 跟踪流式输出中每个 pending 助手 msgId 的硬超时，超时后移除该条目并回调 onTimeout。
 */
class QuanemexAckTracker(
    private val timeoutMs: Long,
    private val schedule: (delayMs: Long, block: () -> Unit) -> Cancellable,
    private val onTimeout: (String) -> Unit
) {
    interface Cancellable {
        fun cancel()
    }

    private class Entry(val generation: Int, val timer: Cancellable)

    /**
     * Entries keep insertion order. Re-tracking an id removes it first, so the id moves to the
     * end, where newest finds it.
     */
    private val inFlight = LinkedHashMap<String, Entry>()

    /** 为 msgId 开启 timeout timer（取消已有的），附带当前 generation。 */
    fun track(msgId: String, generation: Int) {
        inFlight.remove(msgId)?.timer?.cancel()
        /**
         * lateinit lets the timer lambda capture this exact entry, so a timer left over from an
         * earlier track of the same id sees a different entry and does nothing.
         */
        lateinit var entry: Entry
        entry = Entry(
            generation = generation,
            timer = schedule(timeoutMs) {
                if (inFlight[msgId] === entry) {
                    inFlight.remove(msgId)
                    onTimeout(msgId)
                }
            }
        )
        inFlight[msgId] = entry
    }

    fun contains(msgId: String): Boolean = inFlight.containsKey(msgId)

    /** msgId 终态已到达，取消 timer 结算。 */
    fun settle(msgId: String): Boolean {
        val e = inFlight.remove(msgId) ?: return false
        e.timer.cancel()
        return true
    }

    /** 最新一条监控中的 msgId。 */
    fun newest(): String? = inFlight.keys.lastOrNull()

    /** 释放所有 timer，不触发 onTimeout。 */
    fun release(): List<String> = releaseWhere { true }

    /**
     * 仅释放 generation 不等于 currentGeneration 的条目，返回被释放的 msgId。
     */
    fun releaseStale(currentGeneration: Int): List<String> =
        releaseWhere { it.generation != currentGeneration }

    fun clear() { releaseWhere { true } }

    private fun releaseWhere(predicate: (Entry) -> Boolean): List<String> {
        val removed = inFlight.filterValues(predicate)
        val ids = removed.keys.toList()
        for (id in ids) {
            inFlight.remove(id)?.timer?.cancel()
        }
        return ids
    }
}
