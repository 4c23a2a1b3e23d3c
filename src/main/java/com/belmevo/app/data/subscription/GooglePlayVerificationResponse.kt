/*
 * Maps a JSON reply: verified true gives Accepted, refreshing by default. A false or missing flag
 * gives Rejected with the reason, or purchase_not_verified when the reason is blank or absent.
 */
package com.belmevo.app.data.subscription

import org.json.JSONObject

object GooglePlayVerificationResponse {
    fun parse(response: JSONObject): GooglePlayVerificationResult {
        return if (response.optBoolean("verified", false)) {
            GooglePlayVerificationResult.Accepted(
                subscriptionRefreshRequired = response.optBoolean("refreshSubscription", true),
            )
        } else {
            GooglePlayVerificationResult.Rejected(response.optString("reason", "purchase_not_verified").ifBlank { "purchase_not_verified" })
        }
    }
}
