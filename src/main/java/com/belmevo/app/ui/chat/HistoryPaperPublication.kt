/*
 * Freezes a copy of a list in Compose state between begin and commit, so readers keep the old rows
 * while the live list changes. begin snapshots only when nothing is held, and commit releases the
 * snapshot. visible finds the snapshot's first row by key in the live list and shows live rows
 * from there.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class HistoryPaperPublication<T>(initiallyHidden: Boolean = false) {
    /**
     * Starting hidden holds an empty list, so visible returns nothing until commit.
     */
    private var held by mutableStateOf<List<T>?>(if (initiallyHidden) emptyList() else null)

    fun begin(current: List<T>) {
        if (held == null) held = current.toList()
    }

    fun commit() {
        held = null
    }

    fun visible(
        current: List<T>,
        key: (T) -> String,
        sourceRange: ((T) -> IntRange?)? = null
    ): List<T> {
        val retained = held ?: return current
        if (retained.isEmpty()) return retained
        val start = current.indexOfFirst { key(it) == key(retained.first()) }
        // If the first retained row is missing from the live list, the whole snapshot stays shown.
        if (start < 0) return retained
        val retainedSource = sourceRange?.invoke(retained.first())?.first
        val currentSource = sourceRange?.invoke(current[start])?.first
        if (
            retainedSource == null ||
            currentSource == null ||
            currentSource >= retainedSource
        ) return current.drop(start)
        // The matching row now starts earlier in the source than the retained
        // one, so keep the retained first row in its place.
        return listOf(retained.first()) + current.drop(start + 1)
    }
}
