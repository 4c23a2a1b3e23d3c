/*
 * Verification outcome: accepted, rejected with a reason, or unavailable with no data.
 */
package com.belmevo.app.data.subscription

sealed interface GooglePlayVerificationResult {
    data class Accepted(val subscriptionRefreshRequired: Boolean = true) : GooglePlayVerificationResult
    data class Rejected(val reason: String) : GooglePlayVerificationResult
    data object Unavailable : GooglePlayVerificationResult
}
