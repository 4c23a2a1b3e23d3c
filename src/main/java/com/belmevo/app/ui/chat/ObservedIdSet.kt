/*
 * Keeps a set of string ids observable through a StateFlow. Add and remove loop on compare-and-set
 * over an immutable set, so concurrent changes are not lost.
 */
package com.belmevo.app.ui.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ObservedIdSet {
    private val state = MutableStateFlow<Set<String>>(emptySet())

    val ids: StateFlow<Set<String>> = state

    fun add(id: String): Boolean {
        while (true) {
            val current = state.value
            // A duplicate add changes nothing and reports false.
            if (id in current) return false
            if (state.compareAndSet(current, current + id)) return true
        }
    }

    fun remove(id: String): Boolean {
        while (true) {
            val current = state.value
            if (id !in current) return false
            if (state.compareAndSet(current, current - id)) return true
        }
    }

    operator fun contains(id: String) = id in state.value

    fun clear() {
        state.value = emptySet()
    }
}
