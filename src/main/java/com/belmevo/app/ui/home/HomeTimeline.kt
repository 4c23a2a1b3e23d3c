/*
 * Merges voice recordings and paired chat history into one list sorted newest first. Each
 * recording carries the AI reply of the user message it links to, and a text pair whose user
 * message a recording already links is dropped so it shows only once.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.VoiceRecording

/**
 * 把语音录音与纯文本对话合并成按时间混合的首页时间线。
 *
 * 职责：成对历史按 user 消息 id 关联语音录音，输出按时间降序的混合列表
 * 边界：纯函数（无 IO），不持有状态
 */
fun mergeTimeline(
  recordings: List<VoiceRecording>,
  messages: List<ChatMessage>,
): List<HomeTimelineItem> {
  val pairs = pairHistory(messages)
  val aiByUserId =
    pairs
      .mapNotNull { p -> p.user?.messageId?.let { it to p.ai } }
      .toMap()
  // Pairs with no user message id are never in this set, so they always stay as text items.
  val recordingLinked = recordings.mapNotNullTo(mutableSetOf()) { it.linkedMessageId }
  val items = ArrayList<HomeTimelineItem>(recordings.size + pairs.size)
  for (r in recordings) items.add(HomeTimelineItem.Voice(r, r.linkedMessageId?.let { aiByUserId[it] }))
  // 已被录音关联的对话对由 Voice 条目展示，不再重复作为纯文本条目
  for (p in pairs) if (p.user?.messageId == null || p.user.messageId !in recordingLinked) items.add(HomeTimelineItem.Pair(p))
  // The sort is stable, so on equal timestamps voice items stay ahead of text pairs.
  items.sortByDescending { it.timestamp }
  return items
}
