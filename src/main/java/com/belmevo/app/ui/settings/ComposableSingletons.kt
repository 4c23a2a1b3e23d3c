/*
 * Holds the settings screen's fixed composable lambdas, each created once as a property of a
 * singleton object so every caller reuses the same instance instead of building a new lambda at
 * each composition. The RowScope lambdas fit TextButton content slots, the ColumnScope lambdas fit
 * column-style containers, and the plain ones fit slots such as icons and titles. Labels come from
 * L10n and colours from QuanemexColors, read when the lambda composes. The two back icons differ
 * only in icon variant, size (default versus 28dp) and tint.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Shared composable lambda instances used by the settings screen.
 */
internal object `ComposableSingletons$SettingsScreen` {
    // ─── TextButton content: done ─────────────────────────────────────
    internal val doneText: @Composable RowScope.() -> Unit = {
        Text(L10n.hgDone)
    }

    // ─── Back chevron icon ────────────────────────────────────────────
    internal val backIcon: @Composable () -> Unit = {
        Icon(LucideIcons.chevronLeft, contentDescription = L10n.back, tint = QuanemexColors.accent)
    }

    // ─── Back chevron icon, 28dp ──────────────────────────────────────
    internal val largeBackIcon: @Composable () -> Unit = {
        Icon(LucideIcons.AutoMirrored.chevronLeft, contentDescription = L10n.back, modifier = Modifier.size(28.dp), tint = QuanemexColors.textPrimary)
    }

    // ─── Privacy sub-page content ─────────────────────────────────────
    internal val privacyContent: @Composable ColumnScope.() -> Unit = {
        PrivacyContent()
    }

    // ─── TextButton content: close ────────────────────────────────────
    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(L10n.commonClose)
    }

    // ─── E2E bridge upgrade title content ─────────────────────────────
    internal val bridgeUpgradeTitle: @Composable () -> Unit = {
        Text(L10n.e2eBridgeUpgradeTitle)
    }

    // ─── Security info card content ───────────────────────────────────
    internal val securityInfoContent: @Composable ColumnScope.() -> Unit = {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The shield is decorative, so a null contentDescription lets accessibility services
            // skip it while the texts beside it carry the meaning.
            Icon(
                LucideIcons.shield,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = QuanemexColors.accent
            )
            // Adds a 12dp gap between the 20dp icon and the text block.
            Spacer(modifier = Modifier.width(12.dp))
            // The title and description stack inside this Column, so the Row's CenterVertically
            // centres the icon against the whole two-line block, not just the title.
            Column {
                // The title uses 15sp primary text and the description below uses 13sp secondary
                // text, setting up a two-level hierarchy inside the card.
                Text(L10n.securityInfo, color = QuanemexColors.textPrimary, fontSize = 15.sp)
                Text(L10n.securityDesc, color = QuanemexColors.textSecondary, fontSize = 13.sp)
            }
        }
    }

    // ─── TextButton content: retry ────────────────────────────────────
    internal val retryText: @Composable RowScope.() -> Unit = {
        Text(L10n.retry)
    }
}
