/*
 * Finds the one host whose derived id equals a given computer id, then grades its privacy cover:
 * coverEntry calls matchingHost, which recomputes each id with loginDeviceId, then coverEvidence,
 * and maps the result to a confirmed or unconfirmed entry.
 */
package com.belmevo.app.ui.remote

object MobilePrivacyComputerPolicy {
    // A 64-char lowercase hex machine id is used directly; otherwise fall back to a sanitized host id.
    fun loginDeviceId(machineId: String?, hostId: String): String {
        val machineScope = machineId.orEmpty().trim()
        if (Regex("^[a-f0-9]{64}$").matches(machineScope)) return "computer-$machineScope"
        // Strips all but letters, digits and underscore, so " my-host " becomes "myhost"; an id
        // with nothing left becomes "unknown".
        val safeHostScope = hostId.trim().replace(Regex("[^A-Za-z0-9_]"), "").ifEmpty { "unknown" }
        return "computer-remote-$safeHostScope"
    }

    fun matchingHost(state: RemoteHostListState, computerId: String?): RemoteHost? =
        computerId?.takeIf(String::isNotBlank)?.let { id ->
            state.hosts.filter { loginDeviceId(it.machineId, it.id) == id }.singleOrNull()
        }

    enum class CoverEvidence { COVERED, LAST_KNOWN_COVERED, NONE }

    data class CoverEntry(val host: RemoteHost, val confirmed: Boolean)

    fun coverEvidence(state: RemoteHostListState, host: RemoteHost): CoverEvidence = when {
        /**
         * Current data from a reachable host wins even when inactive, so a stale active
         * observation cannot override it.
         */
        state.privacyCurrent(host) && host.reachable ->
            if (RemoteHostPrivacy.isActive(host)) CoverEvidence.COVERED else CoverEvidence.NONE
        state.lastPrivacyObservations[host.id]?.active == true -> CoverEvidence.LAST_KNOWN_COVERED
        else -> CoverEvidence.NONE
    }

    fun coverEntry(state: RemoteHostListState, computerId: String?): CoverEntry? {
        val host = matchingHost(state, computerId) ?: return null
        return when (coverEvidence(state, host)) {
            CoverEvidence.COVERED -> CoverEntry(host, confirmed = true)
            CoverEvidence.LAST_KNOWN_COVERED -> CoverEntry(host, confirmed = false)
            CoverEvidence.NONE -> null
        }
    }
}
