/*
 * Holds the sticky bar's Compose state for one owner at a time, keyed by a paper string. attach
 * binds the owner and its locate callback, and publish and supply take effect only for that owner.
 * detach, or a change of owner, clears everything. A supplied prompt takes precedence over the
 * published one in both shown and tap.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class QuanemexStickyPromptState {
    var prompt: QuanemexStickyPrompt? by mutableStateOf(null)
        private set

    var unknown: Boolean by mutableStateOf(false)
        private set

    var supplement: QuanemexStickyPrompt? by mutableStateOf(null)
        private set

    var barHeight: Int by mutableIntStateOf(0)

    val shown: QuanemexStickyPrompt? get() = supplement ?: prompt

    private var owner: String? = null
    private var locate: ((String) -> Unit)? = null
    private var supplementTap: (() -> Unit)? = null

    fun attach(paper: String, onLocate: (String) -> Unit) {
        // Re-attaching the same paper keeps the current state and only swaps the callback.
        if (owner != paper) clear()
        owner = paper
        locate = onLocate
    }

    fun detach(paper: String) {
        if (owner != paper) return
        owner = null
        locate = null
        clear()
    }

    private fun clear() {
        prompt = null
        unknown = false
        supplement = null
        supplementTap = null
    }

    fun publish(paper: String, next: QuanemexStickyPrompt?, ownerUnknown: Boolean = false) {
        if (owner != paper) return
        if (prompt != next) prompt = next
        if (unknown != ownerUnknown) unknown = ownerUnknown
    }

    fun supply(paper: String, next: QuanemexStickyPrompt?, onTap: () -> Unit) {
        if (owner != paper) return
        if (supplement != next) supplement = next
        // The tap handler is dropped whenever the supplement is cleared.
        supplementTap = if (next != null) onTap else null
    }

    fun tap() {
        val supplied = supplement
        if (supplied != null) {
            supplementTap?.invoke()
        } else {
            // Without a supplement, a tap asks the attached owner to locate the published prompt,
            // if there is one.
            prompt?.id?.let { locate?.invoke(it) }
        }
    }
}
