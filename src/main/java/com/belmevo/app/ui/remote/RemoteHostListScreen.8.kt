package com.belmevo.app.ui.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Only callable within a RowScope, which lays these out horizontally.
 */
@Composable
private fun RowScope.RemotePrivacyButtonLabel(busy: Boolean, row: RemotePrivacyRow) {
    // The spinner depends only on busy, so it can precede any label.
    if (busy) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = QuanemexColors.textTertiary, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    // Used as an expression, this when must cover every RemotePrivacyRow, so a new row won't
    // compile until it gets a label.
    val text = when (row) {
        RemotePrivacyRow.Active, RemotePrivacyRow.Released -> L10n.remotePrivacyUnlock
        RemotePrivacyRow.Unlocking -> L10n.remotePrivacyUnlocking
        RemotePrivacyRow.Waiting, RemotePrivacyRow.Failed, RemotePrivacyRow.HostOffline -> L10n.retry
    }
    Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}
