package com.belmevo.app

import com.belmevo.app.data.remote.SupabaseAuth

internal class BeginOAuthReference(
    private val auth: SupabaseAuth,
) : (String) -> Result<*> {
    /**
     * Hands back the Result of beginOAuth unchanged for the caller.
     */
    override fun invoke(p1: String): Result<*> = auth.beginOAuth(p1)
}
