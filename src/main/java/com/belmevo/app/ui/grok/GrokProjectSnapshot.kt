/*
 * Holds immutable picker state; both updates return copies. Pins are normalized, so trailing
 * separators don't create duplicates. A selection is placed first, so it survives deduplication by
 * path.
 */
package com.belmevo.app.ui.grok

data class GrokProjectSnapshot(val pinned: List<String> = emptyList(), val projects: List<GrokProjectRecord> = emptyList(), val lastBrowsed: String? = null) {
    fun togglePin(path: String) = path.let(GrokProjectPickerPolicy::normalized).let { value ->
        copy(pinned = if (value in pinned) pinned - value else pinned + value)
    }
    fun recordSelection(path: String, source: String, now: Double) = copy(
        projects = GrokProjectPickerPolicy.ranked(listOf(GrokProjectRecord(path, now, source)) + projects, source),
    )
}
