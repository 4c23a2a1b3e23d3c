package com.belmevo.app.data.remote

/**
 * One remembered account.
 */
data class StoredAccount(
    val uid: String,
    val email: String,
    val refreshToken: String,
    val lastSeenAt: Long,
)
