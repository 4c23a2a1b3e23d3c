/*
 * Wraps one Play Billing client. Connecting loads subscription product details into a state flow,
 * checkout uses a loaded product's first offer, and restore queries owned subscriptions. Purchases
 * from the listener and from restore both pass isVerifiablePurchase before reaching a callback.
 * Call connect first, because the other calls fail at once when the client is not ready.
 */
package com.belmevo.app.data.subscription

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class GooglePlayBillingClient @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * Replaced by each launchPurchase or restore call. The listener sends purchases only to the
     * latest callback, and drops them while it is null.
     */
    private var purchaseCallback: ((Purchase) -> Unit)? = null
    private val products = MutableStateFlow<List<ProductDetails>>(emptyList())
    /** Latest Play Billing product details loaded during [connect] or [queryProducts]. */
    val productDetails: StateFlow<List<ProductDetails>> = products.asStateFlow()
    /**
     * The listener ignores any non-OK result, so cancelled or failed checkouts reach no callback.
     */
    private val client = BillingClient.newBuilder(context)
        .enablePendingPurchases()
        .setListener { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // A null list becomes empty, so an OK result with no purchases invokes nothing.
                purchases.orEmpty()
                    .filter(::isVerifiablePurchase)
                    .forEach { purchase -> purchaseCallback?.invoke(purchase) }
            }
        }
        .build()

    /**
     * If already connected, reports success without reloading products. Otherwise success is
     * reported only after the product query finishes, and a query failure becomes connect's
     * failure.
     */
    fun connect(onReady: (Result<Unit>) -> Unit = {}) {
        if (client.isReady) {
            onReady(Result.success(Unit))
            return
        }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProducts { loadResult -> onReady(loadResult.map { Unit }) }
                } else {
                    onReady(Result.failure(IllegalStateException("Google Play billing unavailable (${result.responseCode})")))
                }
            }

            // Because connect checks isReady, calling it again after a disconnect starts a new
            // connection.
            override fun onBillingServiceDisconnected() = Unit
        })
    }

    fun queryProducts(onResult: (Result<List<ProductDetails>>) -> Unit = {}) {
        if (!client.isReady) {
            onResult(Result.failure(IllegalStateException("Billing is not connected")))
            return
        }
        // Every checkout plan except kickstarter and free_year is queried as a subscription. For
        // example, plans x, kickstarter and y query only x and y.
        val productList = HostedAIPlan.checkoutPlans
            .filter { it != "kickstarter" && it != "free_year" }
            .map { planId ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(planId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            }
        val query = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()
        client.queryProductDetailsAsync(query) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Replaced only on OK, so a failed query keeps the details loaded earlier.
                products.value = details
                onResult(Result.success(details))
            } else {
                onResult(Result.failure(IllegalStateException("Unable to load Play plans (${result.responseCode})")))
            }
        }
    }

    /**
     * Success means only that the checkout sheet launched. The purchase arrives later through the
     * listener.
     */
    fun launchPurchase(activity: Activity, details: ProductDetails, onPurchase: (Purchase) -> Unit): Result<Unit> {
        if (!client.isReady) {
            return Result.failure(IllegalStateException("Billing is not connected"))
        }
        // Set before the offer check, so this callback replaces the old one even when the plan has
        // no offer.
        purchaseCallback = onPurchase
        // A null or empty offer list fails here.
        val offer = details.subscriptionOfferDetails?.firstOrNull()
            ?: return Result.failure(IllegalStateException("This plan is unavailable on Google Play"))
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .setOfferToken(offer.offerToken)
            .build()
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .build()
        val launch = client.launchBillingFlow(activity, flow)
        return if (launch.responseCode == BillingClient.BillingResponseCode.OK) {
            Result.success(Unit)
        } else {
            Result.failure(IllegalStateException("Google Play checkout failed (${launch.responseCode})"))
        }
    }

    /**
     * Returns success once the query is issued. A non-OK query result produces no callback.
     */
    fun restore(onPurchase: (Purchase) -> Unit): Result<Unit> {
        if (!client.isReady) return Result.failure(IllegalStateException("Billing is not connected"))
        purchaseCallback = onPurchase
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        client.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Goes straight to onPurchase, filtered like listener purchases.
                purchases.filter(::isVerifiablePurchase).forEach(onPurchase)
            }
        }
        return Result.success(Unit)
    }

    /**
     * Pending purchases, blank tokens and purchases without products are never delivered.
     */
    private fun isVerifiablePurchase(purchase: Purchase): Boolean {
        return purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
            purchase.purchaseToken.isNotBlank() &&
            purchase.products.isNotEmpty()
    }
}
