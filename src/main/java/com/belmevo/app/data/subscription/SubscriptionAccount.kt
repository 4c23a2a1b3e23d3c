/*
 * Pairs an optional user id with a generation number; both have defaults.
 */
package com.belmevo.app.data.subscription

data class SubscriptionAccount(
    val userId: String? = null,
    val generation: Long = 0L,
)
