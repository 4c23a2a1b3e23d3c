package com.belmevo.app.ui.grok

internal class GrokHistoryLiveGate<Event> {
    data class Held<Event>(
        val event: Event,
        val sequence: Int,
        val sourceId: String?,
        val text: String,
    )

    var scope: GrokHistoryRequestScope? = null
        private set
    private val held = mutableListOf<Held<Event>>()
    private val sequences = mutableSetOf<Int>()
    private var capturedCount: Int? = null
    // Number of held events at the moment the canonical read started.
    private var canonicalReadCount = 0

    /**
     * True while any event is held, including events kept by a previous release.
     */
    val needsCanonicalRead: Boolean get() = held.isNotEmpty()

    fun begin(scope: GrokHistoryRequestScope) {
        // Re-entering the same scope keeps the held events. Any other scope discards them.
        if (this.scope == scope) return
        clear()
        this.scope = scope
    }

    fun hold(item: Held<Event>, scope: GrokHistoryRequestScope): Boolean {
        // A duplicate sequence is ignored but still reports true. Only a scope mismatch returns
        // false.
        if (this.scope != scope || !sequences.add(item.sequence)) return this.scope == scope
        held += item
        return true
    }

    // Events held after this point were not part of the canonical read.
    fun canonicalReadStarted(scope: GrokHistoryRequestScope) {
        if (this.scope != scope) return
        canonicalReadCount = held.size
        capturedCount = null
    }

    fun capturedTail(scope: GrokHistoryRequestScope) {
        // Only the first capture after a read starts is recorded.
        if (this.scope == scope && capturedCount == null) capturedCount = held.size
    }
    fun clear() {
        scope = null
        held.clear()
        sequences.clear()
        capturedCount = null
        canonicalReadCount = 0
    }

    // An empty authoritative transcript drops the held events without replaying them.
    fun acceptVerifiedEmpty(scope: GrokHistoryRequestScope) {
        if (this.scope == scope) clear()
    }

    fun release(scope: GrokHistoryRequestScope, history: List<GrokHistoryDecodedTurn>): List<Held<Event>> {
        if (this.scope != scope) return emptyList()
        val ids = history.associate { it.id to it.text }
        // Without a captured tail, known ids are dropped only when their text is unchanged.
        val tailEnd = capturedCount ?: 0
        val buffered = ArrayList<Held<Event>>()
        val unconfirmed = ArrayList<Held<Event>>()
        held.forEachIndexed { index, event ->
            if (event.sourceId == null) {
                // Frames without a source id that arrived after the canonical
                // read started wait for the next read; earlier ones are covered.
                if (index >= canonicalReadCount) unconfirmed += event
                return@forEachIndexed
            }
            val matchingText = ids[event.sourceId]
            when {
                // A known id is released only if its text changed in the tail
                // captured after the snapshot; earlier events are dropped.
                matchingText != null && (index < tailEnd || matchingText == event.text) -> Unit
                // Once an event is unconfirmed, later events also wait, so release order is kept.
                unconfirmed.isEmpty() -> buffered += event
                else -> unconfirmed += event
            }
        }
        if (unconfirmed.isEmpty()) {
            clear()
        } else {
            // Keep the unconfirmed events for the next authoritative read.
            held.clear()
            held += unconfirmed
            sequences.clear()
            // Rebuilt from the kept events, so dropped or released sequences can be held again.
            sequences += unconfirmed.map { it.sequence }
            capturedCount = null
            // Until the next read starts, zero treats every kept source-less event as late.
            canonicalReadCount = 0
        }
        return buffered
    }
}
