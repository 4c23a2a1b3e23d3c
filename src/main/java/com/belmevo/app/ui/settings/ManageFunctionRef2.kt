/*
 * Function object that casts its receiver to SubscriptionLifecycleViewModel and passes the string
 * to manage.
 */
package com.belmevo.app.ui.settings


class ManageFunctionRef2(private val receiver: Any) : (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as SubscriptionLifecycleViewModel).manage(p1)
    }
}
