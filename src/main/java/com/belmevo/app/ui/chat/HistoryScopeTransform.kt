/*
 * Ignores all three arguments and returns the view model's current history scope, so any change in
 * them just re-reads it.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.subscription.SubscriptionAccount

internal class HistoryScopeTransform(
    private val model: ChatViewModel,
) : suspend (String, String, SubscriptionAccount?) -> String {
    override suspend fun invoke(
        scopePrefix: String,
        mode: String,
        account: SubscriptionAccount?,
    ): String = model.historyScope
}
