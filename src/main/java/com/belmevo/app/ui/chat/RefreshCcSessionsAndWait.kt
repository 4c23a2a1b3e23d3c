package com.belmevo.app.ui.chat

import com.belmevo.app.ui.cc.CcConnectionViewModel

suspend fun refreshCcSessionsAndWait(
    ccViewModel: CcConnectionViewModel
): Boolean {
    // First argument keeps its default; only the second one is set.
    return ccViewModel.refreshSessionsAndWait(force = true)
}
