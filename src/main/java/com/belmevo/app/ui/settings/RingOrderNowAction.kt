package com.belmevo.app.ui.settings

/** What tapping the Ring card's "Order now" button does. */
internal sealed interface RingOrderNowAction {
    /** Sign in first. */
    data object RequestLogin : RingOrderNowAction

    /** This account already has a pre-order — show the alert. */
    data object ShowAlreadyAlert : RingOrderNowAction

    /** No-op: a pre-order is in progress — don't re-submit. */
    data object Ignore : RingOrderNowAction

    /** Submit the pre-order. */
    data object Submit : RingOrderNowAction
}
