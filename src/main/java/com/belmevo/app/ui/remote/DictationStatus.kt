/*
 * Carries one dictation status for display: title, optional icon, error flag, optional labelled
 * action and detail.
 */
package com.belmevo.app.ui.remote

import androidx.compose.ui.graphics.vector.ImageVector

internal class DictationStatus(
    val title: String,
    val icon: ImageVector?,
    val isError: Boolean = false,
    val action: Pair<String, () -> Unit>? = null,
    val detail: String? = null,
)
