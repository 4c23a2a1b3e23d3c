/*
 * Shows the label for a host's privacy button: cancel-cover text while the state's privacyReleases
 * has no non-null entry for the host's id, and retry text otherwise.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.belmevo.app.util.L10n

internal class MobilePrivacyCancelOrRetryLabel(
    private val state: RemoteHostListState,
    private val host: RemoteHost,
) {
    @Composable
    fun RowScope.Label() {
        Text(
            if (state.privacyReleases[host.id] == null) L10n.MobilePrivacy.cancelCover
            else L10n.MobilePrivacy.retry,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
