/*
 * Defines the closed set of item kinds a chat render list can hold. Every kind exposes a key;
 * Streaming, Thinking and DeepThinking default theirs to fixed literals, while the rest need the
 * caller to supply one.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.ToolCallInfo
import com.belmevo.app.ui.nextingtasks.QuanemexTaskCard

/** 渲染列表里的一项：对话气泡 / 时间分隔条 / 会话分界线 / 任务卡片 / 工具调用 / 工具调用汇总 / 流式文本 / 思考中占位 / 深度思考 / 本轮提示。 */
sealed interface RenderItem {
    /**
     * Each item must supply this. Two items of the same default-keyed kind built without an
     * explicit key share the same value.
     */
    val key: String

    data class Bubble(val message: ChatMessage, override val key: String) : RenderItem

    /**
     * Carries only a Long time value besides its key.
     */
    data class TimeSeparator(val millis: Long, override val key: String) : RenderItem

    /**
     * Holds nothing but its key, so two boundaries are equal exactly when their keys match.
     */
    data class SessionBoundary(override val key: String) : RenderItem

    /** 会话内的任务卡片 */
    data class TaskCard(val card: QuanemexTaskCard, override val key: String) : RenderItem

    /** 单个工具调用 */
    data class Tool(val info: ToolCallInfo, override val key: String) : RenderItem

    /** 一组工具调用的汇总 */
    data class ToolActivity(val calls: List<Tool>, override val key: String) : RenderItem

    /** 流式回复中的半截文本 */
    data class Streaming(val text: String, override val key: String = "streaming") : RenderItem

    /** 「正在思考」占位 */
    data class Thinking(override val key: String = "thinking") : RenderItem

    /** 深度思考内容，active 表示是否仍在思考中 */
    data class DeepThinking(
        val text: String,
        val active: Boolean,
        override val key: String = "deepthinking",
    ) : RenderItem

    /** 本轮的非气泡提示文本 */
    data class TurnNotice(val text: String, override val key: String) : RenderItem
}
