/*
 * Calls cancelOAuth on SupabaseAuth; a member of that name is resolved before this extension.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.remote.SupabaseAuth

// Helper: cancel oauth
private fun SupabaseAuth.cancelOAuth() {
    cancelOAuth()
}
