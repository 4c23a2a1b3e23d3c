/*
 * Exposes SupabaseAuth.cancelOAuth as a no-argument function value that forwards each call.
 */
package com.belmevo.app

import com.belmevo.app.data.remote.SupabaseAuth

internal class CancelOAuthReference(
    private val auth: SupabaseAuth,
) : () -> Unit {
    override fun invoke() = auth.cancelOAuth()
}
