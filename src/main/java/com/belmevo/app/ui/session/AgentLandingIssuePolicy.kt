/*
 * Picks the landing issue text: a non-blank load error first, else a localized sync notice when
 * the bridge is confirmed offline, else null.
 */
package com.belmevo.app.ui.session

import com.belmevo.app.util.L10n

object AgentLandingIssuePolicy {
    fun issue(
        loadError: String?,
        bridgeConfirmedOffline: Boolean,
        zh: Boolean = L10n.isZh()
    ): String? {
        if (!loadError.isNullOrBlank()) return loadError
        return if (bridgeConfirmedOffline) syncUnavailable(zh) else null
    }

    fun syncUnavailable(zh: Boolean): String {
        return if (zh) "暂时无法同步，已保存的会话仍可查看"
        else "Sync is unavailable. Saved conversations remain available."
    }

    fun showsCannotReachServer(
        confirmedOffline: Boolean,
        bridgeOnline: Boolean,
        cachedSessionCount: Int,
        serverAnswered: Boolean
    ): Boolean {
        // True only when offline is confirmed, the bridge is down, nothing is cached and the
        // server never answered.
        return confirmedOffline && !bridgeOnline && cachedSessionCount == 0 && !serverAnswered
    }
}
