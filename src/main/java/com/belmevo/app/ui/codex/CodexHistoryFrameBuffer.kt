/*
 * Queues CCFrames in arrival order until drain() hands them to a callback, first in, first out.
 * settleStreaming() can rewrite the queue before that, and clear() discards it.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCFrame

class CodexHistoryFrameBuffer {
    private val frames = ArrayDeque<CCFrame>()

    fun add(frame: CCFrame) {
        frames.addLast(frame)
    }

    fun clear() {
        frames.clear()
    }

    /**
     * Null when no TranscriptAppend frame is queued.
     */
    fun maxTranscriptTotal(): Int? =
        frames.filterIsInstance<CCFrame.TranscriptAppend>().maxOfOrNull { it.total }

    /**
     * Thinking deltas are always removed; every other kept frame stays in its order.
     */
    fun settleStreaming() {
        val settled = buildList {
            frames.forEach { frame ->
                when (frame) {
                    is CCFrame.StreamThinkingDelta -> Unit
                    // Only replacing text deltas bound to an item and a turn are kept,
                    // with replace cleared; all other text deltas are dropped.
                    is CCFrame.StreamTextDelta -> {
                        if (frame.replace && frame.itemId != null && frame.turnId != null) {
                            add(frame.copy(replace = false))
                        }
                    }
                    else -> add(frame)
                }
            }
        }
        frames.clear()
        frames.addAll(settled)
    }

    fun drain(apply: (CCFrame) -> Unit) {
        // Frames that apply adds during the loop are drained too, because emptiness is checked
        // again on each pass.
        while (frames.isNotEmpty()) apply(frames.removeFirst())
    }
}
