package com.belmevo.app.ui.cursor

/**
 * Acceptance rules for forced session refreshes.
 */
object CursorSessionRefreshPolicy {
    /**
     * Exact, case-sensitive match; null or any other receipt text counts as unverified.
     */
    fun receiptIsVerified(receipt: String?): Boolean = receipt == "verified"

    /**
     * A forced refresh counts as succeeded only when the native receipt is verified.
     */
    fun forcedRefreshSucceeded(
        nativeVerified: Boolean,
        postCancelled: Boolean = false,
        listOnScreen: Boolean = false,
    ): Boolean {
        if (nativeVerified) return true
        return postCancelled && listOnScreen && nativeVerified
    }
}
