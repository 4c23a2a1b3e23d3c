package com.belmevo.app.data.media

/**
 * Fetches a media URL, renewing it before the fetch or after a denial whenever the
 * [MediaRenewalBudget] allows it. Returns the fetched value together with the URL that served it.
 */
object MediaRenewingFetch {
    suspend fun <T> run(
        url: String,
        nowSec: Long = System.currentTimeMillis() / 1000,
        renew: suspend (String) -> String?,
        fetch: suspend (String) -> MediaFetchOutcome<T>,
    ): Pair<T, String> {
        // A new budget is made on every call, so whatever it allows is counted for this fetch
        // alone.
        val budget = MediaRenewalBudget()
        var current = url
        if (budget.renewBeforeFetch(url, nowSec)) {
            // A null renewal aborts the fetch rather than falling back to the old URL.
            current = renew(url) ?: throw MediaRenewalException.RenewalFailed()
        }
        // The loop ends only by returning a success or throwing; each further fetch needs a
        // successful renewal first.
        while (true) {
            when (val outcome = fetch(current)) {
                is MediaFetchOutcome.Success -> return outcome.value to current
                is MediaFetchOutcome.Status -> {
                    // Checked before the budget, so a gone object fails as ObjectGone without
                    // spending a renewal.
                    if (MediaRenewalPolicy.isObjectGone(current, outcome.code)) {
                        throw MediaRenewalException.ObjectGone()
                    }
                    if (!budget.renewAfterDenied(current, outcome.code)) {
                        throw MediaRenewalException.HttpStatus(outcome.code)
                    }
                    current = renew(current) ?: throw MediaRenewalException.RenewalFailed()
                }
            }
        }
    }
}
