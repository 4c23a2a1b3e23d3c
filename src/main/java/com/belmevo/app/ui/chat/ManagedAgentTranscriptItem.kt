/*
 * One transcript entry as shown in chat: role, text, optional image, streaming state and send and
 * delivery markers.
 */
package com.belmevo.app.ui.chat

internal data class ManagedAgentTranscriptItem(
  val id: String,
  val role: ManagedAgentTranscriptRole,
  val text: String,
  val title: String = "",
  val detail: String = "",
  val imageBase64: String? = null,
  val imageMimeType: String? = null,
  val isStreaming: Boolean = false,
  val sentAt: Long? = null,
  val targetDelivered: Boolean = false,
)
