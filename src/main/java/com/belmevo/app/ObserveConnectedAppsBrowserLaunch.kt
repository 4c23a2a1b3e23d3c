/*
 * Watches connected-apps state and opens each new browser launch request in a Custom Tab,
 * reporting a failed launch back to connectedApps.
 */
package com.belmevo.app

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal suspend fun observeConnectedAppsBrowserLaunch(activity: MainActivity) {
    // distinctUntilChanged stops the same launch value from being handled again when other parts
    // of the state change.
    activity.connectedApps.state.map { it.browserLaunch }.distinctUntilChanged().collect { launch ->
        if (launch == null) return@collect
        // A null result for the nonce means the launch is skipped.
        val url = activity.connectedApps.claimBrowserLaunch(launch.nonce) ?: return@collect
        try {
            CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(activity, Uri.parse(url))
        } catch (e: Exception) {
            // Any exception from starting the tab is reported as the browser being unavailable.
            activity.connectedApps.browserUnavailable()
        }
    }
}
