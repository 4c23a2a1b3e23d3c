/*
 * Renders a settings screen for cutting computer devices' access, one device at a time or all at
 * once, and can swap to the computer link activity screen. ComputerAccessKillSwitchScreen starts
 * the session through the view model. It then picks one of the two screens from a saveable flag.
 * KillSwitchContent collects the view model's flows and asks KillSwitchPolicy which rows to show.
 * It sends turn-off, stop-all, retry and reload actions back to the view model. Banner and KillRow
 * only draw what they are given: the run's status, and one device with its state-specific control.
 */
package com.belmevo.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Dark green text colour shared by the all-severed banner and a Confirmed row label. In the banner
 * it sits on the success-tinted background.
 */
private val OkInk = Color(0xFF1F7A35)

/**
 * Computer access kill switch: banner + computer-device rows + Activity entry +
 * danger "Stop all" button, with a hop into the computer link activity screen.
 * [KillSwitchPolicy] decides which rows are shown and how they are labelled.
 * The kill-switch content sits in a saveable state holder so its state
 * survives the trip to the Activity screen.
 */
@Composable
fun ComputerAccessKillSwitchScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
) {
    // Open the kill-switch session when the screen is entered.
    LaunchedEffect(Unit) { viewModel.openKillSwitch() }
    // Keeps the kill-switch content's saveable state, such as its scroll position, under the
    // "computer-link" key. This state is kept while the Activity screen replaces that content, so
    // it can be restored on return.
    val holder = rememberSaveableStateHolder()
    // Saved with rememberSaveable, so the choice between the two screens also survives
    // configuration changes. The value false shows the kill-switch content.
    var showActivity by rememberSaveable { mutableStateOf(false) }
    if (showActivity) {
        // Back on the activity screen only clears the flag rather than calling onBack, so leaving
        // it lands on the kill switch again.
        ComputerLinkActivityScreen(
            viewModel = viewModel,
            onBack = { showActivity = false },
        )
    } else {
        // The key must stay the same each time the content comes back, or its saved state is not
        // restored.
        holder.SaveableStateProvider("computer-link") {
            KillSwitchContent(
                viewModel = viewModel,
                onBack = onBack,
                onOpenActivity = { showActivity = true },
            )
        }
    }
}

/**
 * Draws the kill-switch body from five view-model flows: the run state, the computer entries, the
 * live switch rows, and the loaded and load-failed flags. The list area takes the first matching
 * branch: rows, load failure, empty after loading, or a spinner.
 */
@Composable
private fun KillSwitchContent(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
    onOpenActivity: () -> Unit,
) {
    // Collected so the screen recomposes when the language changes.
    val lang by L10n.languageFlow.collectAsState()
    // ui carries the stop-all phase and, once a run exists, its per-device stop rows. switches is
    // looked up by device id for each displayed row.
    val ui by viewModel.killSwitch.collectAsState()
    val entries by viewModel.computerLinkEntries.collectAsState()
    val switches by viewModel.computerLinkRows.collectAsState()
    val loaded by viewModel.computerLinkLoaded.collectAsState()
    val loadFailed by viewModel.computerLinkLoadFailed.collectAsState()
    // Plain remember, not saveable. An open confirm dialog is lost on a configuration change, and
    // also when the Activity screen replaces this content.
    var confirm by remember { mutableStateOf(false) }
    // System back leaves the whole screen through onBack. This handler is out of composition while
    // the Activity screen is shown.
    BackHandler(onBack = onBack)

    // rows only decides whether the card and an enabled stop-all button appear. The card draws
    // KillSwitchPolicy.displayed, which also takes the run state and live switches.
    val rows = KillSwitchPolicy.rows(entries)

    Column(
        Modifier
            .fillMaxSize()
            .background(QuanemexColors.background),
    ) {
        // The header's back action also calls onBack, like the system back handler.
        DetailHeader(title = L10n.ComputerLink.title, onBack = onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .animateContentSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The banner's retry reruns stop-all directly, without the confirm dialog that the
            // main button goes through.
            Banner(ui = ui, onRetry = { viewModel.stopAllComputerLink() })
            if (rows.isNotEmpty()) {
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight),
                ) {
                    // A divider goes only before each row after the first, so three rows get two
                    // dividers, each inset 52dp from the start.
                    KillSwitchPolicy.displayed(ui, entries, switches).forEachIndexed { idx, row ->
                        if (idx > 0) {
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 52.dp),
                                color = QuanemexColors.divider,
                            )
                        }
                        // live is null when switches has no entry for this device id, and KillRow
                        // then shows no notice. A turn-off first calls clearKillSwitchRun, then
                        // switches only this device's link off.
                        KillRow(
                            row = row,
                            live = switches[row.deviceId],
                            // A turn-off is not offered while a stop-all is in progress.
                            enabled = ui.phase != KillSwitchPhase.Stopping,
                            onTurnOff = {
                                viewModel.clearKillSwitchRun()
                                viewModel.setComputerLink(row.deviceId, false)
                            },
                        )
                    }
                }
            } else if (loadFailed) {
                // The computer list could not be loaded: show the failure with a retry.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Reached only when the policy yields no rows and the load failed.
                    Text(
                        text = L10n.ComputerLink.loadFailed,
                        color = QuanemexColors.textSecondary,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // This retry reloads the computer list; it does not rerun stop-all.
                    TextButton(onClick = { viewModel.reloadComputerLink() }) {
                        Text(L10n.ComputerLink.retry)
                    }
                }
            } else if (loaded) {
                // Loaded, not failed, and still no rows: there is nothing to list.
                Text(
                    text = L10n.ComputerLink.noComputers,
                    color = QuanemexColors.textTertiary,
                    fontSize = 13.sp,
                )
            } else {
                // Neither loaded nor failed yet, so the list is still loading.
                Box(
                    Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = QuanemexColors.textSecondary,
                    )
                }
            }

            // Link activity entry.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(QuanemexColors.surfaceLight)
                    .clickable(onClick = onOpenActivity)
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = L10n.ComputerLink.activity,
                    color = QuanemexColors.textPrimary,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    LucideIcons.AutoMirrored.chevronRight,
                    contentDescription = null,
                    tint = QuanemexColors.textTertiary,
                    modifier = Modifier.size(18.dp),
                )
            }

            // Stop-all danger button: opens the confirm dialog first.
            val stopEnabled = ui.phase != KillSwitchPhase.Stopping && rows.isNotEmpty()
            // Dimmed to 40% and not clickable while a stop-all runs or when there are no rows.
            // Because alpha comes before clip and background, the whole button fades, not only the
            // label.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .alpha(if (stopEnabled) 1f else 0.4f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(QuanemexColors.error)
                    .clickable(enabled = stopEnabled) { confirm = true },
                contentAlignment = Alignment.Center,
            ) {
                // White text on the error-coloured background.
                Text(
                    text = L10n.ComputerLink.stopAll,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Extra space at the bottom of the scrolling column, below the button.
            Spacer(Modifier.height(24.dp))
        }
    }

    if (confirm) {
        // Tapping outside, back and Cancel only close the dialog. Only the confirm button starts
        // stopAllComputerLink, and it closes the dialog before doing so.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(L10n.ComputerLink.stopAllConfirmTitle) },
            text = { Text(L10n.ComputerLink.stopAllConfirmMessage) },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    viewModel.stopAllComputerLink()
                }) { Text(L10n.ComputerLink.stopAllAction) }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text(L10n.Common.cancel) }
            },
        )
    }
}

/**
 * Shows at most one banner. A failed run wins and returns early. Otherwise the banner shows the
 * policy's text for the run's stop rows. Nothing is shown when there is no run or when the policy
 * returns null.
 */
@Composable
private fun Banner(ui: KillSwitchUi, onRetry: () -> Unit) {
    // Safe cast: any phase other than Failed gives null, which skips the failure banner.
    val failed = ui.phase as? KillSwitchPhase.Failed
    if (failed != null) {
        // The run failed: show its message with a retry.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(QuanemexColors.error.copy(alpha = 0.08f))
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = failed.message,
                color = QuanemexColors.error,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            // The retry action comes from the caller, which reruns stop-all.
            TextButton(onClick = onRetry) { Text(L10n.ComputerLink.retry) }
        }
        return
    }
    // No banner before a run exists; the rows tell the story.
    val rows = ui.stopRows ?: return
    // The policy also receives whether the app is set to Chinese, and may return null to suppress
    // the banner.
    val text = KillSwitchPolicy.banner(rows, L10n.isZh()) ?: return
    // True when no row is Pending. PendingOffline rows do not count, so a run whose remaining
    // devices are offline still gets the success styling. none() is also true for an empty map.
    val allSevered = rows.values.none { it.state == KillSwitchRowState.Pending }
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(
                (if (allSevered) QuanemexColors.success else QuanemexColors.textTertiary)
                    .copy(alpha = if (allSevered) 0.10f else 0.08f),
            )
            .padding(12.dp),
        color = if (allSevered) OkInk else QuanemexColors.textSecondary,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    )
}

/**
 * Draws one device: the name, a state label under it for FullAccess and Off, a trailing control
 * chosen by state, and the live notice indented beneath.
 */
@Composable
private fun KillRow(
    row: KillSwitchRow,
    live: ComputerLinkSwitchRow?,
    enabled: Boolean,
    onTurnOff: () -> Unit,
) {
    // Read once per row and passed to every rowLabel call below.
    val zh = L10n.isZh()
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Decorative icon with no content description; the name text beside it carries the
            // meaning.
            Icon(
                LucideIcons.monitor,
                contentDescription = null,
                tint = QuanemexColors.textSecondary,
                modifier = Modifier.size(22.dp),
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // The device name is kept to a single line.
                Text(row.name, color = QuanemexColors.textPrimary, fontSize = 14.sp, maxLines = 1)
                // Only FullAccess and Off get a subtitle here. The other states show their label
                // on the trailing side instead.
                when (row.state) {
                    is KillSwitchRowState.FullAccess, KillSwitchRowState.Off -> Text(
                        text = KillSwitchPolicy.rowLabel(row.state, zh),
                        color = QuanemexColors.textSecondary,
                        fontSize = 12.sp,
                    )
                    else -> {}
                }
            }
            // The state is captured once so rowLabel receives the value this when matched on.
            // FullAccess offers Turn off, greyed out while a stop-all is running. Off shows
            // nothing on the trailing side.
            when (val state = row.state) {
                is KillSwitchRowState.FullAccess -> TextButton(
                    onClick = onTurnOff,
                    enabled = enabled,
                ) { Text(L10n.ComputerLink.turnOff) }
                // A row being stopped shows a small spinner instead of a label.
                KillSwitchRowState.Stopping -> CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = QuanemexColors.textSecondary,
                )
                // Confirmed uses the same green as the all-severed banner text.
                KillSwitchRowState.Confirmed -> Text(
                    text = KillSwitchPolicy.rowLabel(state, zh),
                    color = OkInk,
                    fontSize = 12.sp,
                )
                // Both pending states share the secondary colour; only their labels from rowLabel
                // differ.
                KillSwitchRowState.Pending, KillSwitchRowState.PendingOffline -> Text(
                    text = KillSwitchPolicy.rowLabel(state, zh),
                    color = QuanemexColors.textSecondary,
                    fontSize = 12.sp,
                )
                KillSwitchRowState.Off -> {}
            }
        }
        // The notice comes from the live switch row, not the kill-switch row. It is indented 36dp
        // so it starts further in than the icon.
        live?.notice?.let {
            Text(
                text = it,
                color = QuanemexColors.textSecondary,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 36.dp),
            )
        }
    }
}
