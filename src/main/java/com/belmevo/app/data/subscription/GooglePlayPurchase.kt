/*
 * Converts a Play Billing purchase into trimmed identifiers and keeps only the first product id.
 * Returns null when the token or that id is blank.
 */
package com.belmevo.app.data.subscription

import com.android.billingclient.api.Purchase

data class GooglePlayPurchase(
    val productId: String,
    val purchaseToken: String,
    val orderId: String?,
    val packageName: String,
) {
    companion object {
        fun from(purchase: Purchase, packageName: String = "com.belmevo.app"): GooglePlayPurchase? {
            val token = purchase.purchaseToken.trim()
            val productId = purchase.products.firstOrNull()?.trim().orEmpty()
            if (token.isBlank() || productId.isBlank()) return null
            return GooglePlayPurchase(
                productId = productId,
                purchaseToken = token,
                orderId = purchase.orderId?.trim()?.takeIf(String::isNotBlank),
                packageName = packageName,
            )
        }
    }
}
