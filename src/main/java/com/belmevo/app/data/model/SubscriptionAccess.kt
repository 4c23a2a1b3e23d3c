/*
 * Holds an access state, plan name and optional expiry time as strings.
 */
package com.belmevo.app.data.model

data class SubscriptionAccess(
    val state: String,
    val plan: String,
    val expiresAt: String?,
)
