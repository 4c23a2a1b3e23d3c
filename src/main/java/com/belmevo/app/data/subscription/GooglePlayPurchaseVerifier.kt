/*
 * Contract for checking a Play purchase against a subscription account.
 */
package com.belmevo.app.data.subscription

interface GooglePlayPurchaseVerifier {
    suspend fun verify(
        purchase: GooglePlayPurchase,
        account: SubscriptionAccount,
    ): GooglePlayVerificationResult
}
