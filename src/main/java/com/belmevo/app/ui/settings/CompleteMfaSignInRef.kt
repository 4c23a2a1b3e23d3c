/*
 * Suspends on ChatViewModel's completeMfaSignIn with the entered code and returns its Result as
 * is.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.ui.chat.ChatViewModel

// Helper: complete mfa signin
private suspend fun ChatViewModel.completeMfaSignIn(code: String): Result<Unit> {
    return completeMfaSignIn(code)
}
