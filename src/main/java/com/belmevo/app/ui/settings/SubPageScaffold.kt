/*
 * Provides the shared building blocks of the settings sub-pages, all styled from QuanemexColors.
 * SubPageScaffold stacks a fixed header over one scrolling, padded column, and pages fill that
 * column with CardDark groups headed by SectionTitle. Inside a card, SettingsRow entries are
 * separated by RowDivider, and SettingsSwitchRow is a SettingsRow whose trailing slot holds a
 * Switch. The scaffold hands the same onBack to the system back gesture and to the header chevron,
 * so a page controls leaving through that one callback.
 */
package com.belmevo.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/** Back chevron and title at the top of a settings page. */
@Composable
fun DetailHeader(title: String, onBack: () -> Unit) {
    // The title is limited to one line with an ellipsis, so a long title cannot wrap and make the
    // header taller.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, content = `ComposableSingletons$SettingsScreen`.largeBackIcon)
        Text(
            title,
            color = QuanemexColors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A settings sub-page: header, then its content in one scrolling column. Back leaves the page. */
@Composable
fun SubPageScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // System back is intercepted while this page is composed and runs the same callback as the
    // chevron; the two-factor screen relies on this by passing its own leave logic.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(QuanemexColors.background)) {
        DetailHeader(title, onBack)
        // Only this inner column scrolls, so the header stays fixed at the top; children get 16 dp
        // side padding and 12 dp between them.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/**
 * A 16 dp spinner in the accent colour, used both inside row trailing slots and as a standalone
 * loading marker.
 */
@Composable
fun SmallProgress(modifier: Modifier = Modifier) {
    CircularProgressIndicator(modifier.size(16.dp), color = QuanemexColors.accent, strokeWidth = 2.dp)
}

/** The card that groups the rows of one settings section. */
@Composable
fun CardDark(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first and fillMaxWidth is appended after it, so every card spans
    // the full width.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = QuanemexColors.surface),
        content = content,
    )
}

/**
 * Small, letter-spaced uppercase label in the tertiary colour, placed above a card to name its
 * section.
 */
@Composable
internal fun SectionTitle(title: String) {
    Text(
        title.uppercase(),
        color = QuanemexColors.textTertiary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.8.sp,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
    )
}

/**
 * The row is clickable only when onClick is given, and that click respects enabled. A disabled row
 * also shows its title in the tertiary colour. Trailing content takes priority over the chevron,
 * which appears only on a clickable row with no trailing slot.
 */
@Composable
internal fun SettingsRow(
    title: String,
    subtitle: String? = null,
    titleColor: Color = QuanemexColors.textPrimary,
    enabled: Boolean = true,
    trailing: @Composable (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the text column take all the width that is left, which pushes the
        // trailing content to the end.
        Column(Modifier.weight(1f)) {
            Text(title, color = if (enabled) titleColor else QuanemexColors.textTertiary, fontSize = 15.sp)
            // Both a null and an empty subtitle are skipped, so callers can pass an empty string
            // to hide it.
            subtitle?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = QuanemexColors.textSecondary, fontSize = 12.sp)
            }
        }
        when {
            trailing != null -> trailing()
            onClick != null -> Icon(
                LucideIcons.AutoMirrored.ChevronRight, null,
                Modifier.size(18.dp), QuanemexColors.textTertiary,
            )
        }
    }
}

/**
 * The switch receives the same enabled flag as the row, so disabling greys the title and blocks
 * toggling. The row has no onClick, so only the switch itself reacts to taps.
 */
@Composable
internal fun SettingsSwitchRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    SettingsRow(title, subtitle, enabled = enabled, trailing = {
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    })
}

@Composable
internal fun RowDivider() {
    // Inset 16 dp from the start so that it lines up with the row text, not with the card edge.
    HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = QuanemexColors.divider)
}

/**
 * The confirm label is drawn in the error colour, which marks the action as destructive, while
 * cancel always uses the shared L10n.cancel text.
 */
@Composable
internal fun ConfirmTextDialog(
    title: String,
    body: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm, color = QuanemexColors.error) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L10n.cancel) } },
    )
}
