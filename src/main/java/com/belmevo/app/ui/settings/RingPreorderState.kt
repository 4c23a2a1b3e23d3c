package com.belmevo.app.ui.settings

/**
 * Pure routing for the Ring hardware sheet's "Order now" button: require a
 * login, show the alert for an existing pre-order, don't re-submit while busy,
 * otherwise submit.
 */
internal fun ringOrderNowAction(
    isLoggedIn: Boolean,
    alreadyPreordered: Boolean,
    busy: Boolean,
): RingOrderNowAction = when {
    !isLoggedIn -> RingOrderNowAction.RequestLogin
    // Checked before busy, so an existing pre-order shows the alert even mid-request.
    alreadyPreordered -> RingOrderNowAction.ShowAlreadyAlert
    busy -> RingOrderNowAction.Ignore // in progress — don't re-submit
    else -> RingOrderNowAction.Submit
}
