/*
 * Holds reusable composable lambdas for the membership arrival screens. The close icons use the
 * localized close text as their content description, and the button labels read their text from
 * L10n each time they compose.
 */
package com.belmevo.app.ui.membership

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n

/** Shared composable content for the membership arrival icons and button labels. */
val closeIcon: @Composable () -> Unit = {
    Icon(LucideIcons.x, contentDescription = L10n.Membership.close)
}

val closeIconAlt: @Composable () -> Unit = {
    Icon(LucideIcons.x, contentDescription = L10n.Membership.close)
}

/**
 * The padding sits on the label text inside the button row, so it makes the button's content
 * taller.
 */
val doneLabel: @Composable RowScope.() -> Unit = {
    Text(L10n.Membership.done, modifier = Modifier.padding(vertical = 8.dp))
}

val historyLabel: @Composable RowScope.() -> Unit = { Text(L10n.Membership.history) }

val retryLabel: @Composable RowScope.() -> Unit = { Text(L10n.Membership.retry) }
