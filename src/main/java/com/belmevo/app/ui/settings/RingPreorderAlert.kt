package com.belmevo.app.ui.settings

/** The alert the Ring card shows after the order-now button is tapped. */
sealed interface RingPreorderAlert {
    /** Pre-order recorded; the alert carries the account email it was placed for. */
    data class Done(val email: String) : RingPreorderAlert

    /** This account already pre-ordered. */
    data object Again : RingPreorderAlert

    /** The pre-order failed. */
    data object Failed : RingPreorderAlert
}
