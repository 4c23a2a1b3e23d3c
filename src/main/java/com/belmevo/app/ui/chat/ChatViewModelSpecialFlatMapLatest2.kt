/*
 * For a sub id and window key, emits the first row of each list that firstUserRows returns when
 * called with 16, or null when that list is empty.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

class ChatViewModelSpecialFlatMapLatest2(
    private val viewModel: ChatViewModel,
) {
    suspend operator fun invoke(collector: FlowCollector<ChatMessage?>, value: Pair<String, String>) {
        val (subId, windowKey) = value
        collector.emitAll(viewModel.chatMessageDao.firstUserRows(subId, windowKey, 16).map { rows -> rows.firstOrNull() })
    }
}
