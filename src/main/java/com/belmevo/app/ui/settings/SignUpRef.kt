/*
 * Forwards email, password and callback to ChatViewModel's signUp; the callback gets a
 * Result<String>.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.ui.chat.ChatViewModel

// Helper: sign up
private fun ChatViewModel.signUp(email: String, password: String, callback: (Result<String>) -> Unit) {
    signUp(email, password, callback)
}
