package com.belmevo.app.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls manage on the bound receiver as a one-argument function. invoke throws ClassCastException
 * unless the receiver is a SubscriptionLifecycleViewModel.
 */
class ManageFunctionRef1(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    SubscriptionLifecycleViewModel::class.java,
    "manage",
    "manage(Ljava/lang/String;)V",
    0,
), (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as SubscriptionLifecycleViewModel).manage(p1)
    }
}
