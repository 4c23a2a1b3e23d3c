package com.belmevo.app.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same binding as ManageFunctionRef1. The receiver must be a SubscriptionLifecycleViewModel, or
 * invoke throws ClassCastException.
 */
class ManageFunctionRef2(receiver: Any) : FunctionReferenceImpl(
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
