/*
 * Suspends while the given view model runs its on-entry sidebar revalidation.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.ui.codex.CodexConnectionViewModel

private suspend fun revalidateCodexSidebar(codexViewModel: CodexConnectionViewModel) {
    codexViewModel.revalidateSidebarOnEntry()
}
