package com.belmevo.app.ui.home

import org.json.JSONObject

/**
 * Builds bounded JSON context from a conversation: the latest user question and
 * the assistant messages that follow it (or the last assistant message when
 * there is no user message). Assistant messages starting with "[PLAY]" are skipped.
 */
object InteractivePlayContext {
    private const val MAX_QUESTION_CHARS = 8_000
    private const val MAX_REPLY_CHARS = 18_000

    data class Message(val role: String, val text: String)

    fun build(messages: List<Message>): String {
        val visible = messages.filter { message ->
            message.role in setOf("user", "assistant") &&
                !(message.role == "assistant" && message.text.startsWith("[PLAY]"))
        }
        /**
         * This is -1 when there is no user message, so getOrNull gives an empty question.
         */
        val targetIndex = visible.indexOfLast { it.role == "user" }
        val question = visible.getOrNull(targetIndex)?.text.orEmpty()
        val reply = if (targetIndex < 0) {
            visible.lastOrNull { it.role == "assistant" }?.text.orEmpty()
        } else {
            // Joins every assistant message after the last user message with newlines, before
            // truncation.
            visible.drop(targetIndex + 1)
                .filter { it.role == "assistant" }
                .joinToString(separator = "\n") { it.text }
        }
        /**
         * replyAvailable checks the untruncated reply, so a whitespace-only reply reports false.
         */
        return JSONObject()
            .put("userQuestion", bounded(question, MAX_QUESTION_CHARS))
            .put("assistantReply", bounded(reply, MAX_REPLY_CHARS))
            .put("replyAvailable", reply.isNotBlank())
            .toString()
    }

    /**
     * Keeps the head and tail halves around a marker. For example, limit 8,000 keeps 4,000
     * characters on each side, so the result is a few characters longer than the limit.
     */
    private fun bounded(value: String, limit: Int): String {
        if (value.length <= limit) return value
        val side = limit / 2
        return value.take(side) + "\n[…]\n" + value.takeLast(side)
    }
}
