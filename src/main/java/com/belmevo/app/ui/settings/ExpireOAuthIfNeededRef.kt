package com.belmevo.app.ui.settings

import com.belmevo.app.data.remote.SupabaseAuth

// Helper: expire oauth if needed
private fun SupabaseAuth.expireOAuthIfActive() {
    // Named IfActive but calls expireOAuthIfNeeded, which decides whether to expire.
    expireOAuthIfNeeded()
}
