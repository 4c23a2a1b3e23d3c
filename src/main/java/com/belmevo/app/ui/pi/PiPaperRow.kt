/*
 * Immutable display row for one paper message, with an optional image, streaming flag and delivery
 * state.
 */
package com.belmevo.app.ui.pi

data class PiPaperRow(
    val id: String, val role: String, val text: String, val title: String = "", val detail: String = "",
    val imageBase64: String? = null, val imageMimeType: String? = null, val isStreaming: Boolean = false,
    val sentAt: Long? = null, val targetDelivered: Boolean = false
)
