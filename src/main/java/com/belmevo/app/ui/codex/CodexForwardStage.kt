package com.belmevo.app.ui.codex

/**
 * Staged forward pagination.
 *
 * Entries are collected from [fromIndex] until the total recorded by the first
 * accepted receipt is reached; only the missing suffix of each response is staged.
 *
 * This type is pure and Android-free.
 */
class CodexForwardStage<T> {
    /** Outcome of [receive]. */
    enum class Receipt { Accepted, Rewritten, InvalidRange, NoProgress }

    private var scope: String? = null
    var fromIndex: Int = 0
        private set
    var target: Int? = null
        private set
    private val staged = mutableListOf<T>()

    val entries: List<T> get() = staged
    val endIndex: Int get() = fromIndex + staged.size
    val isComplete: Boolean get() = target?.let { endIndex >= it } == true
    /** True while a known target has not yet been reached. */
    val confirmsGap: Boolean get() = target?.let { endIndex < it } == true

    fun prepare(scope: String, from: Int) {
        if (this.scope == scope && fromIndex == from) return
        clear(); this.scope = scope; fromIndex = from.coerceAtLeast(0)
    }

    fun receive(incoming: List<T>, start: Int, total: Int): Receipt {
        // Rejects a start past the staged end, which would leave a hole, and a total smaller than
        // the page itself reaches.
        if (start < 0 || start > endIndex || total < start + incoming.size) return Receipt.InvalidRange
        // The first valid receipt fixes the target. A later smaller total means the list shrank; a
        // larger one is ignored.
        target?.let { if (total < it) return Receipt.Rewritten }
            ?: run { target = total }
        val knownTarget = target ?: total
        // A target below fromIndex leaves nothing to collect from this start.
        if (knownTarget < fromIndex) return Receipt.Rewritten
        if (endIndex >= knownTarget) return Receipt.Accepted
        if (start + incoming.size <= endIndex) return Receipt.NoProgress
        // Example: fromIndex 10, 5 staged (end 15), target 20, start 12 with 6 items gives drop 3,
        // keep 3, end 18.
        staged.addAll(incoming.drop(endIndex - start).take(knownTarget - endIndex))
        return Receipt.Accepted
    }

    /**
     * Hands back a copy and resets everything, scope included.
     */
    fun take(): List<T> = staged.toList().also { clear() }

    fun clear() {
        scope = null; fromIndex = 0; target = null; staged.clear()
    }
}
