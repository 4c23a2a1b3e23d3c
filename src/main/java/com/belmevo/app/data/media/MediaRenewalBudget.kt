package com.belmevo.app.data.media

/**
 * Grants a single renewal per image load.
 */
class MediaRenewalBudget {
    /**
     * Once true it stays true, so each load needs a new budget.
     */
    var spent: Boolean = false
        private set

    /** Renew before fetching when the URL needs renewal. Granted once. */
    fun renewBeforeFetch(url: String, nowSec: Long = System.currentTimeMillis() / 1000): Boolean {
        // Returns false without spending when no renewal is needed yet.
        if (spent || !MediaRenewalPolicy.needsRenewal(url, nowSec)) return false
        spent = true
        return true
    }

    /**
     * A fetch was refused with [status]. Only an access-denied status may spend the renewal.
     */
    fun renewAfterDenied(url: String, status: Int): Boolean =
        MediaRenewalPolicy.isAccessDenied(status) && renewAfterOpaqueFailure(url)

    /**
     * A failure without a usable status: a private URL may spend the renewal once.
     */
    fun renewAfterOpaqueFailure(url: String): Boolean {
        // The flag is shared with renewBeforeFetch, so renewing before the fetch leaves nothing
        // for a later failure.
        if (spent) return false
        // A public URL never spends the renewal.
        if (MediaUrlKind.classify(url).isPrivate) {
            spent = true
            return true
        }
        return false
    }
}
