/*
 * Keeps shared label instances for the subscription panel's retry and Stripe purchase buttons,
 * each built once with a fixed key and tracking off.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.util.L10n

object `ComposableSingletons$SubscriptionLifecyclePanel` {
    internal val retryText: @Composable RowScope.() -> Unit = { Text(text = L10n.subscriptionRetry) }

    internal val subscribeViaWebText: @Composable RowScope.() -> Unit = { Text("通过 Stripe 网页购买 / Subscribe via Stripe web") }

}
