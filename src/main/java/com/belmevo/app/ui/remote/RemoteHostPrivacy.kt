/*
 * Tracks, per host, an attempt to release a privacy lock on a remote computer. observe reconciles
 * stored releases against the latest host list, expire turns an old Unlocking into Waiting,
 * failure turns a request error into a release state, and row picks what the host's row shows.
 * Callers hold the releases as a map keyed by host id and pass it in each time. A null release
 * means no release is pending.
 */
package com.belmevo.app.ui.remote

internal object RemoteHostPrivacy {
    const val ACTIVE_FEATURE = "local-privacy.active"
    const val RELEASE_FEATURE = "local-privacy.release.v1"
    const val WAITING_AFTER_MS = 20_000L
    const val RELEASED_NOTICE_MS = 2_000L
    const val POLL_INTERVAL_MS = 1_500L

    fun isActive(host: RemoteHost): Boolean = host.hostFeatures.contains(ACTIVE_FEATURE)

    fun isUnreachable(host: RemoteHost): Boolean = !host.online && !host.reachable

    fun observe(
        releases: Map<String, RemotePrivacyRelease>,
        hosts: List<RemoteHost>,
        now: Long = System.currentTimeMillis(),
    ): Map<String, RemotePrivacyRelease> {
        // An empty map is returned as the same instance, without indexing the hosts.
        if (releases.isEmpty()) return releases
        val hostsById = hosts.associateBy { it.id }
        // An entry is dropped when its host is missing from the list or when the chosen branch
        // yields null.
        return releases.mapNotNull { (hostId, release) ->
            val host = hostsById[hostId] ?: return@mapNotNull null
            // Without fresh presence the last known release is kept as is.
            val nextRelease = if (now < RemoteHostStatus.freshnessDeadline(now, host.presenceExpiresAt)) {
                // Branch order matters. For example, a host that is reachable and still has the
                // active feature keeps Unlocking, but a Released entry is dropped because privacy
                // is on again.
                when {
                    !host.reachable -> RemotePrivacyRelease.HostOffline
                    isActive(host) -> release.takeIf { it != RemotePrivacyRelease.Released }
                    release == RemotePrivacyRelease.Released -> release
                    isUnreachable(host) -> RemotePrivacyRelease.HostOffline
                    // Once the host reports the release feature, Unlocking and Waiting become
                    // Released, while Failed and HostOffline entries are dropped.
                    host.hostFeatures.contains(RELEASE_FEATURE) -> when (release) {
                        is RemotePrivacyRelease.Unlocking,
                        RemotePrivacyRelease.Waiting,
                        -> RemotePrivacyRelease.Released
                        else -> null
                    }
                    else -> release
                }
            } else {
                release
            } ?: return@mapNotNull null
            hostId to nextRelease
        }.toMap()
    }

    /**
     * With startedAt 1000, now 21000 gives 20000 ≥ 20000, so the result is Waiting. With now 20999
     * it stays Unlocking.
     */
    fun expire(release: RemotePrivacyRelease?, now: Long): RemotePrivacyRelease? =
        if (release is RemotePrivacyRelease.Unlocking &&
            now - release.startedAt >= WAITING_AFTER_MS
        ) RemotePrivacyRelease.Waiting else release

    fun failure(error: Throwable): RemotePrivacyRelease? {
        val api = error as? RemoteApiException
        // A null result means nothing is left to release.
        if (api?.status == 409 && api.reason == "privacy_not_active") return null
        if (api?.status == 409 && api.reason == "host_offline") {
            return RemotePrivacyRelease.HostOffline
        }
        // A null status is not in the range. Non-API errors and statuses outside 4xx fall through
        // to Waiting.
        if (api?.status in 400..499) return RemotePrivacyRelease.Failed
        return RemotePrivacyRelease.Waiting
    }

    /**
     * Released shows even when the host lacks the active feature. HostOffline shows only when the
     * host is neither online nor reachable. Otherwise only active hosts get a row.
     */
    fun row(host: RemoteHost, release: RemotePrivacyRelease?): RemotePrivacyRow? = when {
        release == RemotePrivacyRelease.Released -> RemotePrivacyRow.Released
        release == RemotePrivacyRelease.HostOffline && isUnreachable(host) ->
            RemotePrivacyRow.HostOffline
        !isActive(host) -> null
        else -> when (release) {
            null -> RemotePrivacyRow.Active
            is RemotePrivacyRelease.Unlocking -> RemotePrivacyRow.Unlocking
            RemotePrivacyRelease.Waiting -> RemotePrivacyRow.Waiting
            RemotePrivacyRelease.Failed -> RemotePrivacyRow.Failed
            RemotePrivacyRelease.HostOffline -> RemotePrivacyRow.HostOffline
            RemotePrivacyRelease.Released -> RemotePrivacyRow.Released
        }
    }
}
