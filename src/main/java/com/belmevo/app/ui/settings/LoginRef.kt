/*
 * Hands email, password and callback to ChatViewModel's login; the callback receives a
 * Result<String>.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.ui.chat.ChatViewModel

// Helper: login
private fun ChatViewModel.login(email: String, password: String, callback: (Result<String>) -> Unit) {
    login(email, password, callback)
}
