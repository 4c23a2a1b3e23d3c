package com.belmevo.app.ui.remote

/** Home cover selection rules and layout constants. */
object RemoteHomeCoverPolicy {
    const val HOME_USES_LEADING_THUMB = true
    const val HOME_PLACEHOLDER_USES_ACCENT_RED = false
    const val HOME_THUMB_WIDTH_DP = 112
    const val HOME_THUMB_HEIGHT_DP = 100
    const val LIST_HERO_HEIGHT_DP = 176
    const val COMPACT_ROW_HEIGHT_DP = 50

    fun preferredHomeCoverIndex(
        connectable: List<Boolean>
    ): Int? {
        if (connectable.isEmpty()) return null
        val connectableIndex = connectable.indexOfFirst { it }
        // When no host is connectable, the first host is chosen. For example, [false, true] gives
        // 1 and [false, false] gives 0.
        return connectableIndex.takeIf { it >= 0 } ?: 0
    }

    /** Prefers the recent host, then the first connectable host, then the first host. */
    fun preferredHomeCoverHost(hosts: List<RemoteHost>, recentHostId: String? = null): RemoteHost? =
        hosts.firstOrNull { it.id == recentHostId }
            ?: preferredHomeCoverIndex(hosts.map(RemoteHostPresenceCopy::canConnect))?.let(hosts::getOrNull)

    /** Fetches only when the remote hash is present and differs from the cached one. */
    fun shouldFetchCover(cachedSha: String?, remoteSha: String?): Boolean =
        !remoteSha.isNullOrEmpty() && cachedSha != remoteSha
}
