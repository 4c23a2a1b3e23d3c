/*
 * Defines the two kinds of home timeline entry, each exposing a timestamp used for sorting and a
 * key prefixed by kind, so a recording and a pair with the same id still get distinct keys.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.VoiceRecording

/**
 * 首页时间线条目：语音录音项 + 纯文本对话项，按时间混合。
 *
 * 职责：定义首页时间线的渲染单元
 * 边界：只定义模型，不持有状态
 */
sealed interface HomeTimelineItem {
  val timestamp: Long
  val key: String

  /** 语音录音条目，[aiReply] 为其关联 user 消息对应的 AI 回复。 */
  data class Voice(val recording: VoiceRecording, val aiReply: ChatMessage?) : HomeTimelineItem {
    override val timestamp: Long get() = recording.timestamp
    override val key: String get() = "v_${recording.id}"
  }

  /** 纯文本对话条目：普通消息气泡。 */
  data class Pair(val pair: HistoryPair) : HomeTimelineItem {
    override val timestamp: Long get() = pair.timestamp
    override val key: String get() = "p_${pair.key}"
  }
}
