/*
 * Returns SupabaseAuth's own beginOAuth Result for the given provider string, unchanged.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.remote.SupabaseAuth

// Helper: begin oauth
private fun SupabaseAuth.beginOAuth(provider: String): Result<Any?> {
    return beginOAuth(provider)
}
