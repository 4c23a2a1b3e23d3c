/*
 * Exposes SupabaseAuth.expireOAuthIfNeeded as a no-argument function that forwards each
 * invocation.
 */
package com.belmevo.app

import com.belmevo.app.data.remote.SupabaseAuth

internal class ExpireOAuthReference(
    private val auth: SupabaseAuth,
) : () -> Unit {
    override fun invoke() = auth.expireOAuthIfNeeded()
}
