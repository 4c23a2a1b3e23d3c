/*
 * Draft text plus attachments; it counts as empty only when both are empty.
 */
package com.belmevo.app.ui.dsh

internal data class DshDraft<T>(
    val text: String = "",
    val attachments: List<T> = emptyList(),
) {
    val isEmpty get() = text.isEmpty() && attachments.isEmpty()
}
