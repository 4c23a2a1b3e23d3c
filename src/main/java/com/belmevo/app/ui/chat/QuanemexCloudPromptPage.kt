/*
 * One fetched page of chat rows, with the next cursor and whether more pages exist.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage

internal data class QuanemexCloudPromptPage(
    val rows: List<ChatMessage>,
    val cursor: String?,
    val hasMore: Boolean,
)
