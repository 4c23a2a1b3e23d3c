/*
 * Holds the remote host list screen state as an immutable value, and every transition returns a
 * modified copy. A load cycle calls started, then loaded or failed. Both of these ignore a
 * response whose sequence is not newer than appliedSequence, so an out-of-order reply only clears
 * refreshing. Freshness comes from statusReceivedAt together with each host's presence expiry.
 * Privacy releases, the last privacy observations and the labels of hosts that left the list carry
 * across loads, keyed by host id.
 */
package com.belmevo.app.ui.remote

data class RemoteHostListState(
    val ownerUserId: String? = null,
    val hosts: List<RemoteHost> = emptyList(),
    val phase: Phase = Phase.IDLE,
    val refreshing: Boolean = false,
    val error: String? = null,
    val statusReceivedAt: Long? = null,
    val statusRevision: Long = 0,
    val privacyReleases: Map<String, RemotePrivacyRelease> = emptyMap(),
    val appliedSequence: Long = 0,
    val inaccessiblePrivacyHosts: Map<String, String> = emptyMap(),
    val lastPrivacyObservations: Map<String, PrivacyObservation> = emptyMap(),
) {
    enum class Phase { IDLE, LOADING, LOADED, FAILED }

    data class PrivacyObservation(val active: Boolean, val receivedAt: Long)

    /**
     * Confirmed absence is stronger than loading; these flags only apply
     * while no hosts are listed.
     */
    val showsConfirmedEmpty: Boolean get() = phase == Phase.LOADED && hosts.isEmpty()

    val showsLoadFailure: Boolean get() = phase == Phase.FAILED && hosts.isEmpty()

    val showsLoading: Boolean
        get() = hosts.isEmpty() && (phase == Phase.IDLE || phase == Phase.LOADING)

    /**
     * Only IDLE advances to LOADING, so a LOADED or FAILED list keeps its phase and its hosts
     * during a reload. A silent start leaves refreshing false.
     */
    fun started(silently: Boolean): RemoteHostListState = copy(
        phase = if (phase == Phase.IDLE) Phase.LOADING else phase,
        refreshing = !silently,
    )

    fun status(host: RemoteHost, now: Long = System.currentTimeMillis()): RemoteHostStatus {
        // A host that is not listed, or any host when no status pass has succeeded since the last
        // failure, is never reported as current.
        if (hosts.none { it.id == host.id }) return RemoteHostStatus.resolve(host, current = false)
        val receivedAt = statusReceivedAt ?: return RemoteHostStatus.resolve(host, current = false)
        val deadline = RemoteHostStatus.freshnessDeadline(receivedAt, host.presenceExpiresAt)
        return RemoteHostStatus.resolve(host, current = now < deadline)
    }

    /**
     * True while the host is still listed and the last status pass has not
     * passed the host's freshness deadline.
     */
    fun privacyCurrent(host: RemoteHost, now: Long = System.currentTimeMillis()): Boolean {
        if (hosts.none { it.id == host.id }) return false
        val receivedAt = statusReceivedAt ?: return false
        val deadline = RemoteHostStatus.freshnessDeadline(receivedAt, host.presenceExpiresAt)
        return now < deadline
    }

    /**
     * All conditions must hold, and a release that is already Unlocking for the host blocks a
     * second one.
     */
    fun canReleasePrivacy(host: RemoteHost): Boolean = privacyCurrent(host) &&
        host.claimReady &&
        host.reachable &&
        RemoteHostPrivacy.isActive(host) &&
        "local-privacy.release.v1" in host.hostFeatures &&
        privacyReleases[host.id] !is RemotePrivacyRelease.Unlocking

    fun privacyRow(host: RemoteHost): RemotePrivacyRow? =
        RemoteHostPrivacy.row(host, privacyReleases[host.id])

    fun withPrivacyRelease(hostId: String, release: RemotePrivacyRelease?): RemoteHostListState =
        copy(
            privacyReleases = if (release == null) privacyReleases - hostId
            else privacyReleases + (hostId to release),
        )

    /**
     * A null sequence is never stale. For example, with appliedSequence 5, sequences 3 and 5 are
     * dropped and 6 is applied.
     */
    fun isStale(sequence: Long?): Boolean = sequence != null && sequence <= appliedSequence

    fun loaded(
        nextHosts: List<RemoteHost>,
        receivedAt: Long = System.currentTimeMillis(),
        sequence: Long? = null,
    ): RemoteHostListState {
        if (isStale(sequence)) return copy(refreshing = false)
        // An unsequenced load keeps the previous appliedSequence.
        val nextAppliedSequence = sequence ?: appliedSequence
        // Hosts that dropped out of the list keep their label until they are listed again.
        val removedNames = hosts
            .filter { old -> nextHosts.none { it.id == old.id } }
            .associate { it.id to (it.hardwareName ?: it.displayName) }
        val inaccessible = inaccessiblePrivacyHosts + removedNames
        // Any id that appears again in nextHosts loses its remembered label. A host dropped
        // earlier and listed now is removed from the map.
        val remaining = inaccessible.filterKeys { id -> nextHosts.none { it.id == id } }
        // Observations survive only for hosts that are still listed.
        val observations = lastPrivacyObservations.filterKeys { id -> nextHosts.any { it.id == id } }
        // Records a fresh observation for reachable hosts that are privacy-active or support
        // release, when their deadline, computed from this receivedAt, still lies ahead.
        val zeroHosts = nextHosts.filter {
            it.reachable &&
                (RemoteHostPrivacy.isActive(it) || "local-privacy.release.v1" in it.hostFeatures) &&
                receivedAt < RemoteHostStatus.freshnessDeadline(receivedAt, it.presenceExpiresAt)
        }.associate {
            it.id to PrivacyObservation(RemoteHostPrivacy.isActive(it), receivedAt)
        }
        // On the right-hand side, zeroHosts entries replace older observations for the same id.
        val nextObservations = observations + zeroHosts
        val releases = RemoteHostPrivacy.observe(privacyReleases, nextHosts, receivedAt)
        return copy(
            hosts = nextHosts,
            phase = Phase.LOADED,
            refreshing = false,
            error = null,
            statusReceivedAt = receivedAt,
            privacyReleases = releases,
            appliedSequence = nextAppliedSequence,
            inaccessiblePrivacyHosts = remaining,
            lastPrivacyObservations = nextObservations,
        )
    }

    /**
     * Clearing statusReceivedAt makes status and privacyCurrent report every kept host as not
     * current. The load failure is shown only when the list is empty.
     */
    fun failed(message: String, sequence: Long? = null): RemoteHostListState =
        if (isStale(sequence)) copy(refreshing = false) else copy(
            phase = Phase.FAILED,
            refreshing = false,
            error = message,
            statusReceivedAt = null,
        )
}
