/*
 * Renders the connection choosers in three places: an onboarding card of five rows, a chat
 * empty-state list of five cards, and a dialog for adding a connection to the selected account.
 * Each place sends taps to the matching callback in one shared ConnectionMethodActions. The
 * onboarding rows switch between a wide and a compact layout based on their measured width and the
 * font scale. The empty-state cards share one shell and differ only in whether the leading slot
 * holds an icon or a logo. The dialog reads the current account and computer from
 * ConnectionSetupViewModel and polls agent setup status while the screen is resumed. It uses those
 * statuses to decide whether a row tap expands setup help or opens the agent directly.
 */
package com.belmevo.app.ui.onboarding

import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.belmevo.app.R
import com.belmevo.app.ui.components.AgentComputerMenu
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * "Connect Your AI" card listing the available connection methods.
 *
 * Each row switches to a compact layout (trailing label under the subtitle)
 * when narrower than 360dp scaled by the font scale.
 */
@Composable
fun ConnectYourAICard(
    actions: ConnectionMethodActions,
    modifier: Modifier = Modifier,
    mayOfferSubscription: Boolean = true,
) {
    // Observe language changes to trigger recomposition
    val langVersion by L10n.languageFlow.collectAsState()

    // Rows stack with 12dp gaps and each fills the card width, which is the width ConnectRow
    // measures to pick its layout.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = L10n.homeConnectYourAI,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = QuanemexColors.textPrimary,
            modifier = Modifier.fillMaxWidth(),
        )

        // Only this row passes isPrimary, which gives it the thicker accent border. Its trailing
        // label reads subscribe when mayOfferSubscription is true and connect otherwise, and a tap
        // goes to actions.onQuanemexAI.
        ConnectRow(
            logoRes = R.drawable.logo_belmevo,
            title = L10n.modeQuanemexAI,
            subtitle = L10n.onbModeQuanemexAI,
            trailing = if (mayOfferSubscription) L10n.cmSubscribe else L10n.cmConnect,
            trailingColor = QuanemexColors.accent,
            badge = ComposableSingletonsConnectionMethodCardsKt.recommendedBadge,
            isPrimary = true,
            onClick = actions.onQuanemexAI,
        )

        // The OpenClaw and Hermes rows share the pairing label and the secondary colour. They
        // differ only in logo, text, badge and callback.
        ConnectRow(
            logoRes = R.drawable.logo_openclaw,
            title = L10n.modeMyOpenClaw,
            subtitle = L10n.onbModeOpenClaw,
            trailing = L10n.ocgStartPairing,
            trailingColor = QuanemexColors.textSecondary,
            badge = ComposableSingletonsConnectionMethodCardsKt.openClawFreeBadge,
            onClick = actions.onMyOpenClaw,
        )

        ConnectRow(
            logoRes = R.drawable.logo_hermes,
            title = L10n.modeMyHermes,
            subtitle = L10n.chatAddHermesDesc,
            trailing = L10n.ocgStartPairing,
            trailingColor = QuanemexColors.textSecondary,
            badge = ComposableSingletonsConnectionMethodCardsKt.hermesFreeBadge,
            onClick = actions.onMyHermes,
        )

        // The Claude Code and Codex rows pass no badge, so the FlowRow holds just the title.
        ConnectRow(
            logoRes = R.drawable.logo_anthropic,
            title = L10n.chatAddClaudeCode,
            subtitle = L10n.chatAddClaudeCodeDesc,
            trailing = L10n.cmSetUp,
            trailingColor = QuanemexColors.textSecondary,
            onClick = actions.onClaudeCode,
        )

        ConnectRow(
            logoRes = R.drawable.logo_openai,
            title = L10n.chatAddCodex,
            subtitle = L10n.chatAddCodexDesc,
            trailing = L10n.cmSetUp,
            trailingColor = QuanemexColors.textSecondary,
            onClick = actions.onCodex,
        )
    }
}

/**
 * Draws one tappable onboarding row: a leading logo or icon, a weighted text column with the title
 * and optional badge, the trailing action label, and a chevron. logoRes wins when both logoRes and
 * icon are given. With neither, the row starts directly with the text. Exactly one copy of the
 * trailing label is drawn: inside the text column when compact, beside it otherwise.
 */
@Composable
private fun ConnectRow(
    logoRes: Int? = null,
    icon: ImageVector? = null,
    title: String,
    subtitle: String,
    trailing: String,
    trailingColor: Color,
    badge: (@Composable () -> Unit)? = null,
    isPrimary: Boolean = false,
    onClick: () -> Unit,
) {
    // maxWidth is the width offered to this row. At font scale 1.0 the threshold is 360dp, so a
    // 392dp-wide row uses the wide layout. At font scale 1.3 the threshold becomes 468dp, so the
    // same row turns compact and the label moves under the subtitle.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Adaptive: use compact layout when narrower than 360dp scaled by the font scale
        val isCompact = maxWidth < (360f * LocalDensity.current.fontScale).dp

        // clip comes before background and border so the fill is rounded. clickable comes before
        // padding so the 14dp padding is part of the touch target. Primary rows get a 1.5dp accent
        // border at 30% alpha, and others get a 1dp divider-coloured border.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(QuanemexColors.surface)
                .border(
                    if (isPrimary) 1.5.dp else 1.dp,
                    if (isPrimary) QuanemexColors.accent.copy(alpha = 0.3f) else QuanemexColors.divider,
                    RoundedCornerShape(14.dp),
                )
                .clickable(onClick = onClick)
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Logo or Icon
            if (logoRes != null) {
                // The logo is clipped to 8dp corners at 36dp, the same size as the icon fallback,
                // so text columns line up across rows.
                Image(
                    painter = painterResource(logoRes),
                    contentDescription = null,
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(8.dp)),
                )
            } else if (icon != null) {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = QuanemexColors.textSecondary,
                )
            }

            // Text column (shared)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // FlowRow lets the badge wrap onto its own line under the title instead of
                // squeezing it when the title is long or the text is large.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = title,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = QuanemexColors.textPrimary,
                    )
                    if (badge != null) badge()
                }
                Text(
                    text = subtitle,
                    fontSize = 13.sp,
                    color = QuanemexColors.textSecondary,
                )
                // In compact mode, show trailing label as subtitle
                if (isCompact) {
                    // The compact copy of the label lives inside the weighted column, so it wraps
                    // with the text instead of taking horizontal room.
                    Text(
                        text = trailing,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = trailingColor,
                    )
                }
            }

            // In wide mode, show trailing as a separate element
            if (!isCompact) {
                // In the wide layout the label sits between the weighted column and the chevron.
                // The column then shrinks to whatever width the label leaves.
                Text(
                    text = trailing,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = trailingColor,
                )
            }

            // Chevron (shared)
            Icon(
                LucideIcons.AutoMirrored.chevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = QuanemexColors.textTertiary,
            )
        }
    }
}

/**
 * Draws a small pill label. softWrap false plus maxLines 1 keep it on a single line. A 50% corner
 * radius rounds the ends fully at any height. Padding comes after the background, so the colour
 * extends under the padding.
 */
@Composable
internal fun Badge(text: String, textColor: Color, bgColor: Color) {
    Text(
        text = text,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        color = textColor,
        lineHeight = 11.sp,
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(percent = 50))
            .background(bgColor)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

// ---------------------------------------------------------------------------
// ChatEmptyStateChooser — vertical list of 5 connection types for chat empty state
// ---------------------------------------------------------------------------

@Composable
fun ChatEmptyStateChooser(
    actions: ConnectionMethodActions,
    modifier: Modifier = Modifier,
) {
    // Observe language changes to trigger recomposition
    val langVersion by L10n.languageFlow.collectAsState()

    // The layout is a header, the five cards and a footer hint, centred with 24dp gaps and 24dp
    // side padding. It uses the same callbacks as ConnectYourAICard, but the first three entries
    // use vector icons instead of logos.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Welcome header with logo + title + subtitle
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.logo_belmevo),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
            )
            Text(
                text = L10n.chatWelcomeTitle,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                color = QuanemexColors.textPrimary,
            )
            Text(
                text = L10n.chatWelcomeSubtitle,
                fontSize = 14.sp,
                color = QuanemexColors.textSecondary,
                textAlign = TextAlign.Center,
            )
        }

        // Vertical list of 5 connection options
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 1. QuanemexAI — ZAP icon (accent)
            EmptyStateCard(
                icon = LucideIcons.zap,
                title = L10n.chatTryQuanemexAI,
                subtitle = L10n.chatTryQuanemexAIDesc,
                isPrimary = true,
                onClick = actions.onQuanemexAI,
            )

            // 2. OpenClaw — Monitor icon
            EmptyStateCard(
                icon = LucideIcons.monitor,
                title = L10n.chatAddOpenClaw,
                subtitle = L10n.chatAddOpenClawDesc,
                isPrimary = false,
                onClick = actions.onMyOpenClaw,
            )

            // 3. Hermes — Network icon
            EmptyStateCard(
                icon = LucideIcons.network,
                title = L10n.chatAddHermes,
                subtitle = L10n.chatAddHermesDesc,
                isPrimary = false,
                onClick = actions.onMyHermes,
            )

            // 4. Claude Code — Anthropic logo
            EmptyStateCard(
                logoRes = R.drawable.logo_anthropic,
                title = L10n.chatAddClaudeCode,
                subtitle = L10n.chatAddClaudeCodeDesc,
                isPrimary = false,
                onClick = actions.onClaudeCode,
            )

            // 5. Codex — OpenAI logo
            EmptyStateCard(
                logoRes = R.drawable.logo_openai,
                title = L10n.chatAddCodex,
                subtitle = L10n.chatAddCodexDesc,
                isPrimary = false,
                onClick = actions.onCodex,
            )
        }

        // Footer hint
        Text(
            text = L10n.chatOrSwitchMode,
            fontSize = 12.sp,
            color = QuanemexColors.textTertiary,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * This overload handles vector icons. The tint follows isPrimary: accent for the primary card and
 * the secondary text colour otherwise.
 */
@Composable
private fun EmptyStateCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    isPrimary: Boolean,
    onClick: () -> Unit,
) {
    EmptyStateCardShell(isPrimary, onClick, title, subtitle) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = if (isPrimary) QuanemexColors.accent else QuanemexColors.textSecondary,
        )
    }
}

/**
 * This overload handles drawable logos. The Image is drawn without a tint, so the logo keeps its
 * own colours. Kotlin picks the overload by whether icon or logoRes is passed.
 */
@Composable
private fun EmptyStateCard(
    logoRes: Int,
    title: String,
    subtitle: String,
    isPrimary: Boolean,
    onClick: () -> Unit,
) {
    EmptyStateCardShell(isPrimary, onClick, title, subtitle) {
        Image(
            painter = painterResource(logoRes),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )
    }
}

/**
 * The shared card body: the leading slot gets the 28dp icon or logo, and the title and subtitle
 * take the remaining width. Primary cards use an 8% accent fill, a 1.5dp accent border at 30%
 * alpha, and an accent title. Other cards use a 4% text-colour fill and a 0.5dp faint border.
 */
@Composable
private fun EmptyStateCardShell(
    isPrimary: Boolean,
    onClick: () -> Unit,
    title: String,
    subtitle: String,
    leading: @Composable () -> Unit,
) {
    // The modifier order matches ConnectRow. Clipping before background and border rounds the
    // fill, and clickable before padding keeps the whole card tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (isPrimary) QuanemexColors.accent.copy(alpha = 0.08f)
                else QuanemexColors.textPrimary.copy(alpha = 0.04f)
            )
            .border(
                width = if (isPrimary) 1.5.dp else 0.5.dp,
                color = if (isPrimary) QuanemexColors.accent.copy(alpha = 0.3f)
                    else QuanemexColors.textTertiary.copy(alpha = 0.2f),
                shape = RoundedCornerShape(14.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading content is supplied by the caller, so one shell serves both the icon and
        // logo overloads.
        leading()

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = title,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (isPrimary) QuanemexColors.accent else QuanemexColors.textPrimary,
            )
            Text(
                text = subtitle,
                fontSize = 12.sp,
                color = QuanemexColors.textSecondary,
            )
        }

        // This chevron is 12dp, smaller than the 16dp chevrons in the onboarding and sheet rows.
        Icon(
            LucideIcons.AutoMirrored.chevronRight,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = QuanemexColors.textTertiary,
        )
    }
}

// ---------------------------------------------------------------------------
// ConnectionChooserSheet — bottom sheet for adding a connection to the
// currently selected account.
// ---------------------------------------------------------------------------

@Composable
private fun AddConnectionRow(
    logoRes: Int? = null,
    icon: ImageVector? = null,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // A sheet row with a plain surface fill and no border. As in ConnectRow, a logo takes
    // precedence over an icon, and neither leaves no leading element.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surface)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (logoRes != null) {
            Image(
                painter = painterResource(logoRes),
                contentDescription = null,
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)),
            )
        } else if (icon != null) {
            // An icon sits in a 36dp surfaceLight tile, so icon rows line up with 36dp logo rows.
            // The glyph itself is 18dp and accent-tinted.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(QuanemexColors.surfaceLight),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = QuanemexColors.accent)
            }
        }

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = QuanemexColors.textPrimary)
            }
            Text(subtitle, fontSize = 12.sp, color = QuanemexColors.textTertiary)
        }

        Icon(
            LucideIcons.AutoMirrored.chevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = QuanemexColors.textTertiary,
        )
    }
}

/**
 * Shows a full-window dialog with a bottom-anchored panel. The panel holds four computer-scoped
 * agent rows driven by polled status, then two account-scoped rows driven by activatedModes. Every
 * action that opens a service calls onDismiss first, then runs the service callback.
 */
@Composable
fun ConnectionChooserSheet(
    actions: ConnectionMethodActions,
    onDismiss: () -> Unit,
    activatedModes: Set<String> = emptySet(),
    model: ConnectionSetupViewModel = hiltViewModel(),
) {
    // id is the key looked up in the statuses map and the value handed to onOpenService. open runs
    // that service's flow from ConnectionMethodActions.
    data class AgentService(
        val id: String,
        val title: String,
        val logo: Int,
        val open: () -> Unit,
    )
    val langVersion by L10n.languageFlow.collectAsState()
    // selection supplies account, computerId and computerName. A change to account or computerId
    // resets the keyed state below and restarts polling.
    val selection by model.selection.collectAsState()
    // There is no remember key, so this keeps the account seen on first composition and serves as
    // the reference for dismissal.
    val scope = remember { selection.account }
    // This is keyed on account and computer, so changing either drops the old observation.
    // statuses then becomes an empty map, and every row reads unknown until the poll writes a new
    // observation.
    val observationState = remember(selection.account, selection.computerId) {
        mutableStateOf<AgentSetupObservation?>(null)
    }
    val observation by observationState
    // Statuses are evaluated against this clock value rather than the wall clock. It starts at the
    // current elapsedRealtime and is advanced through nowState by the poll.
    val nowState = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val now by nowState
    val statuses = observation?.statuses(now) ?: emptyMap()
    // Also keyed on account and computer, so any expanded row collapses when either changes.
    var selectedService by remember(selection.account, selection.computerId) { mutableStateOf<String?>(null) }
    // This is a key of the polling effect, so incrementing it cancels the running poll and starts
    // a fresh one.
    var refreshToken by remember { mutableIntStateOf(0) }
    val refreshingState = remember { mutableStateOf(false) }
    val refreshing by refreshingState
    var showGuide by remember { mutableStateOf(false) }

    // Close the sheet when the selected account changes
    LaunchedEffect(selection.account) {
        // On the first run scope equals the account, so nothing happens. Any later account change
        // closes the sheet.
        if (scope != selection.account) onDismiss()
    }
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    // The effect restarts when the account, computer, refreshToken or lifecycle changes.
    // repeatOnLifecycle runs the poll only while RESUMED, cancels it when the screen drops below
    // that state, and calls it again on each return to RESUMED.
    LaunchedEffect(selection.account, selection.computerId, refreshToken, lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The poll reports back only through these three states: the latest observation, the
            // clock value to read statuses against, and whether a check is in flight.
            pollConnectionStatus(selection.computerId, model, observationState, nowState, refreshingState)
        }
    }

    // The list order sets the display order. The ids here must match the keys the observation
    // reports in its statuses map.
    val services = listOf(
        AgentService("claude", "Claude Code", R.drawable.logo_anthropic, actions.onClaudeCode),
        AgentService("codex", "Codex", R.drawable.logo_openai, actions.onCodex),
        AgentService("grok", "Grok Build", R.drawable.logo_grok, actions.onGrok),
        AgentService("cursor", "Cursor", R.drawable.logo_cursor, actions.onCursor),
    )

    // usePlatformDefaultWidth = false lets the Box fill the whole window. The 40% black scrim then
    // covers the screen, and BottomCenter alignment pins the Surface to the bottom like a sheet.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f)),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Surface(
                shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                color = QuanemexColors.background,
            ) {
                // Scroll comes before padding, so the padded content scrolls as one block when it
                // is taller than the window.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Header + close
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = L10n.addConnection,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        // The close button calls the same onDismiss as tapping outside the dialog.
                        TextButton(onClick = onDismiss, content = ComposableSingletonsConnectionMethodCardsKt.closeText)
                    }
                    AgentComputerMenu()
                    // Shows the selected computer's name, or the choose-computer prompt when
                    // computerName is null.
                    Text(selection.computerName?.let { L10n.agentOnComputer(it) } ?: L10n.agentChooseComputer)
                    // With no computer selected, a button sets showGuide, which shows
                    // ComputerConnectionGuide outside the Dialog.
                    if (selection.computerId == null) {
                        TextButton(onClick = { showGuide = true }) { Text(L10n.agentConnectComputer) }
                    }
                    services.forEach { service ->
                        val status = statuses[service.id] ?: "unknown"
                        AddConnectionRow(
                            logoRes = service.logo,
                            title = service.title,
                            subtitle = when {
                                // With no computer selected, every row shows the prompt whatever
                                // its status.
                                selection.computerId == null -> L10n.agentChooseComputer
                                else -> L10n.agentSetupStatus(status)
                            },
                            onClick = {
                                if (selection.computerId == null) {
                                    // The tap toggles expansion. Tapping the same row again
                                    // collapses it, and tapping another row moves the selection,
                                    // so at most one row is expanded.
                                    selectedService = if (selectedService == service.id) null else service.id
                                } else if (status == "notConnected" || status == "unknown") {
                                    selectedService = if (selectedService == service.id) null else service.id
                                } else {
                                    // Any other status on a chosen computer treats the agent as
                                    // ready. The sheet closes first, then the service opens.
                                    onDismiss(); service.open()
                                }
                            },
                        )
                        if (selectedService == service.id) {
                            // The setup steps need the computer name, so they are skipped when
                            // computerName is null.
                            if (status == "notConnected") {
                                selection.computerName?.let {
                                    Text(L10n.agentSetupSteps(service.title, it), fontSize = 13.sp)
                                }
                            }
                            // Set up is offered for notConnected or when no computer is chosen.
                            // The else branch covers a selected row on a chosen computer with any
                            // other status: usually unknown, or a status that changed while the
                            // row stayed expanded.
                            if (status == "notConnected" || selection.computerId == null) {
                                TextButton(onClick = { onDismiss(); service.open() }) {
                                    Text(L10n.cmSetUp)
                                }
                            } else {
                                // The re-check button bumps refreshToken. It is disabled while a
                                // check is in flight, so repeated taps cannot keep restarting the
                                // poll.
                                TextButton(
                                    onClick = { refreshToken += 1 },
                                    enabled = !refreshing,
                                ) { Text(L10n.agentCheckingSetup) }
                                TextButton(onClick = { onDismiss(); service.open() }) { Text(L10n.message) }
                            }
                        }
                    }
                    // A sheet-wide re-check that uses the same token. The spinner below shows
                    // while refreshingState is true.
                    TextButton(
                        onClick = { refreshToken += 1 },
                        enabled = !refreshing,
                    ) { Text(L10n.agentCheckingSetup) }
                    if (refreshing) CircularProgressIndicator(Modifier.size(24.dp))
                    Text(
                        L10n.agentAccountScope,
                        color = QuanemexColors.textSecondary,
                        fontSize = 13.sp,
                    )
                    // The first element of each Triple is the mode looked up in activatedModes
                    // ("relay" for OpenClaw, "hermes" for Hermes). This differs from the service
                    // id that is passed to onOpenService.
                    listOf(
                        Triple("relay", AgentService("myopenclaw", L10n.modeMyOpenClaw, R.drawable.logo_openclaw, actions.onMyOpenClaw), L10n.acsOpenClawDesc),
                        Triple("hermes", AgentService("myhermes", L10n.modeMyHermes, R.drawable.logo_hermes, actions.onMyHermes), L10n.acsHermesDesc),
                    ).forEach { (mode, service, defaultSubtitle) ->
                        val connected = mode in activatedModes
                        // A tap closes the sheet first. If the mode is activated and onOpenService
                        // is non-null, the service id ("myopenclaw" or "myhermes") is passed to
                        // it; otherwise service.open runs.
                        AddConnectionRow(
                            logoRes = service.logo,
                            title = service.title,
                            subtitle = when {
                                // The connected subtitle is a fixed literal, chosen by L10n.isZh,
                                // rather than an L10n property like the other labels.
                                connected && L10n.isZh -> "此账号已接入"
                                connected -> "Connected to this account"
                                else -> defaultSubtitle
                            },
                            onClick = {
                                onDismiss()
                                if (connected && actions.onOpenService != null) actions.onOpenService.invoke(service.id)
                                else service.open()
                            },
                        )
                    }
                }
            }
        }
    }

    // The guide is composed beside the Dialog. Dismissing it only clears showGuide and leaves the
    // sheet open.
    if (showGuide) ComputerConnectionGuide(onDismiss = { showGuide = false })
}
