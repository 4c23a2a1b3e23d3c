/*
 * Result of searching older pages for a prompt: found, reached history start, or unavailable.
 */
package com.belmevo.app.ui.chat

internal sealed interface QuanemexCloudPromptLookup {
    data class Found(val id: String, val text: String) : QuanemexCloudPromptLookup
    data object HistoryStart : QuanemexCloudPromptLookup
    data object Unavailable : QuanemexCloudPromptLookup
}
