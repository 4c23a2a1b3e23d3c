/*
 * Carries a loaded item count with its folder's title.
 */
package com.belmevo.app.ui.codex

data class CodexLoadedFeedback(val count: Int, val folderTitle: String)
