/*
 * Verifies a Google Play purchase through the cloud API and parses the reply into a
 * GooglePlayVerificationResult. With no configured endpoint path it returns Unavailable without
 * making a request, and any failure other than cancellation becomes Rejected with reason
 * verification_unavailable.
 */
package com.belmevo.app.data.subscription

import com.belmevo.app.data.remote.QuanemexCloudAPI

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class QuanemexCloudGooglePlayPurchaseVerifier @Inject constructor(
    private val api: QuanemexCloudAPI,
) : GooglePlayPurchaseVerifier {

    override suspend fun verify(
        purchase: GooglePlayPurchase,
        account: SubscriptionAccount,
    ): GooglePlayVerificationResult {
        val path = GooglePlayPurchaseVerificationConfig.endpointPath
            ?: return GooglePlayVerificationResult.Unavailable
        return try {
            GooglePlayVerificationResponse.parse(api.verifyGooglePlayPurchase(path, purchase, account))
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            GooglePlayVerificationResult.Rejected("verification_unavailable")
        }
    }
}
