/*
 * Bundles a request's ticket, model, account, mode, session, owner and source into a no-argument
 * function that checks requestInteractiveCurrent with those values on each call.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.subscription.SubscriptionAccount

private class HomeViewModelRequestInteractiveCheck(
    private val ticket: Long,
    private val model: HomeViewModel,
    private val account: String,
    private val mode: String,
    private val session: String,
    private val accountOwner: SubscriptionAccount,
    private val source: String,
) : () -> Boolean {
    override fun invoke(): Boolean = requestInteractiveCurrent(
        ticket,
        model,
        account,
        mode,
        session,
        accountOwner,
        source,
    )
}
