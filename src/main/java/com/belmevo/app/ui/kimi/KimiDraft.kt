/*
 * Holds unsent text and attachments, empty only when both are.
 */
package com.belmevo.app.ui.kimi

data class KimiDraft<out T>(
    val text: String = "",
    val attachments: List<T> = emptyList(),
) {
    val isEmpty: Boolean get() = text.isEmpty() && attachments.isEmpty()
}
