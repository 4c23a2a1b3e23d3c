package com.belmevo.app.data.remote

import java.util.Locale

class QuanemexOriginSelector(
    private val system: (String) -> List<String>,
    private val remembered: (String) -> List<String>,
    private val alternate: (String) -> List<String>,
    private val probe: (String, String) -> Boolean,
    private val clock: () -> Long,
    private val budgetMs: Long = BUDGET_MS,
) {
    /**
     * Tries candidate addresses from each source in turn and returns the first one the probe accepts,
     * or null for unknown hosts, when nothing answers, or once the clock reaches the budget.
     */
    fun select(host: String): String? {
        val canonical = canonical(host)
        if (canonical !in HOSTS) return null
        val seen = mutableSetOf<String>()
        for (source in listOf(system, remembered, alternate)) {
            // The clock value is compared to budgetMs directly, so it must count elapsed
            // milliseconds since this selection began, not wall time.
            if (clock() >= budgetMs) return null
            for (address in source(canonical)) {
                // Empty addresses are skipped, and one already seen from an earlier source is not
                // probed again.
                if (address.isEmpty() || !seen.add(address)) continue
                if (clock() >= budgetMs) return null
                if (probe(canonical, address)) return address
            }
        }
        return null
    }

    companion object {
        const val BUDGET_MS = 8_000L
        val HOSTS = setOf("api.service.example", "bridge.service.example")

        /**
         * E.g. " API.Service.Example. " becomes "api.service.example".
         */
        fun canonical(host: String): String =
            host.trim().lowercase(Locale.ROOT).trimEnd('.')
    }
}
