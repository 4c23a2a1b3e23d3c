/*
 * Exposes SupabaseAuth.beginOAuth as a (String) -> Result<String> function, passing argument and
 * result through unchanged.
 */
package com.belmevo.app

import com.belmevo.app.data.remote.SupabaseAuth

internal class BeginOAuthReference(
    private val auth: SupabaseAuth,
) : (String) -> Result<String> {
    override fun invoke(p1: String): Result<String> = auth.beginOAuth(p1)
}
