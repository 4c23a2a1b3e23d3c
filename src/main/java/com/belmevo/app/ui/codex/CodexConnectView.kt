/*
 * Renders the screen for linking a computer to Codex through a bridge, reading connection and
 * end-to-end (E2E) registration state from CodexConnectionViewModel as Compose state.
 * CodexConnectView places the connected-Mac section above an install card. The card's shell
 * command is rebuilt from the chosen platform and the E2E flag on each recomposition.
 * CodexConnectedMacSection composes nothing until bridgeInfo has an active row. It then shows that
 * row's status, any pending takeover request and a confirmed remove action, each forwarding to a
 * view model call. Plain helpers turn update states and ISO timestamps into Chinese or English
 * text, chosen by L10n.isZh at call time.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCBridgeRow
import com.belmevo.app.data.model.CCBridgeUpdateStatus
import com.belmevo.app.ui.components.InstallPlatform
import com.belmevo.app.ui.components.InstallPlatformSelector
import com.belmevo.app.ui.components.MacBridgeInstallRecommendation
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlinx.coroutines.delay

@Composable
fun CodexConnectView(viewModel: CodexConnectionViewModel) {
    // The returned state is neither kept nor read here; the call only collects the language flow
    // while this composable stays in composition.
    L10n.languageFlow.collectAsState()
    // These four flows drive the copy area. With E2E on, copying waits for install registration to
    // be ready, while the checking and error flags choose the status text, its color and whether a
    // retry button appears.
    val e2eEnabled by viewModel.e2eEnabled.collectAsState()
    val e2eInstallReady by viewModel.e2eInstallReady.collectAsState()
    val e2eInstallChecking by viewModel.e2eInstallChecking.collectAsState()
    val e2eInstallError by viewModel.e2eInstallError.collectAsState()
    val clipboard = LocalClipboardManager.current
    // The chosen platform survives recomposition but starts as Mac each time this view enters
    // composition. isMac and command are derived from it again on every pass, so switching tabs
    // swaps the step text and command together.
    var platform by remember { mutableStateOf(InstallPlatform.MAC) }
    val isMac = platform == InstallPlatform.MAC
    val command = codexBridgeInstallCommand(platform, e2eEnabled)
    // Copy feedback flag. Setting it true restarts the effect below, which waits 1500 ms and
    // clears it so the label returns to the copy text. Copying again inside that window sets true
    // onto true, which leaves the effect key unchanged, so the first timer still ends it.
    var copied by remember { mutableStateOf(false) }

    LaunchedEffect(copied) {
        if (copied) {
            delay(1500)
            copied = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Composes nothing when there is no active bridge row, so the install card is then the
        // first thing on screen.
        CodexConnectedMacSection(viewModel)
        if (isMac) {
            MacBridgeInstallRecommendation()
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(QuanemexColors.surface)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    imageVector = LucideIcons.terminal,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = QuanemexColors.accent,
                )
                Text(
                    text = L10n.codexConnectTitle,
                    color = QuanemexColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                text = L10n.codexConnectBlurb,
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
            )
            Divider(color = QuanemexColors.divider)
            // Mac / Windows Tab 切换。
            InstallPlatformSelector(
                selected = platform,
                onSelect = { platform = it },
            )
            // The step wording follows the platform, matching the command rendered just below.
            Text(
                text = if (isMac) L10n.codexConnectStep1 else L10n.codexConnectStep1Windows,
                color = QuanemexColors.textPrimary,
                fontSize = 13.sp,
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The command stays visible even while copying is disabled, so it can be read
                // during a pending registration.
                Text(
                    text = command,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(QuanemexColors.surfaceHover)
                        .padding(10.dp),
                    color = QuanemexColors.textPrimary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
                // With E2E off this is always true. With E2E on it follows registration readiness;
                // e.g. e2eEnabled true and ready false disables the copy button.
                val canCopyCommand = canCopyE2eInstallerCommand(e2eEnabled, e2eInstallReady)
                TextButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(command))
                        copied = true
                    },
                    enabled = canCopyCommand,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(QuanemexColors.accent),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    Text(
                        text = if (copied) L10n.codexCopied else L10n.codexCopyCommand,
                        color = Color.White,
                        fontSize = 13.sp,
                    )
                }
                // Shown only while E2E registration is not ready. The text reads as checking while
                // a check runs and as failed otherwise. The error color is used only when
                // e2eInstallError is set, and tertiary otherwise.
                if (e2eEnabled && !e2eInstallReady) {
                    Text(
                        text = if (e2eInstallChecking) L10n.codexE2eRegistrationChecking else L10n.codexE2eRegistrationFailed,
                        color = if (e2eInstallError) QuanemexColors.error else QuanemexColors.textTertiary,
                        fontSize = 12.sp,
                    )
                    // Retry re-runs install registration through the view model; its result
                    // reaches this view through the same four flows.
                    if (e2eInstallError) {
                        TextButton(
                            onClick = { viewModel.retryE2eInstallRegistration() },
                            content = connectRetryButtonText,
                        )
                    }
                }
            }
            Text(
                text = L10n.codexConnectStep2,
                color = QuanemexColors.textTertiary,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Card for the currently active bridge: title with the online dot, machine name falling back to
 * "Mac", an optional version and last-seen row, and an update line that appears only when
 * bridgeUpdateText returns a non-null string.
 */
@Composable
private fun ActiveMacCard(
    row: CCBridgeRow,
    updateStatus: CCBridgeUpdateStatus?,
    bridgeOutdated: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L10n.codexConnectedMacTitle, color = QuanemexColors.textTertiary, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            StatusDot(row.online)
        }
        Text(
            row.machineName ?: "Mac",
            color = QuanemexColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A null or empty version drops the label entirely instead of showing it with no
            // value.
            row.version?.takeIf { it.isNotEmpty() }?.let {
                Text(
                    L10n.codexConnectedMacVersion(it),
                    color = QuanemexColors.textTertiary,
                    fontSize = 12.sp,
                )
            }
            // Omitted when lastSeenAt is missing or cannot be parsed as an instant.
            relativeTime(row.lastSeenAt)?.let {
                Text(
                    L10n.codexConnectedMacLastSeen(it),
                    color = QuanemexColors.textTertiary,
                    fontSize = 12.sp,
                )
            }
        }
        bridgeUpdateText(updateStatus, bridgeOutdated)?.let {
            Text(
                it,
                color = bridgeUpdateColor(updateStatus),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Maps the bridge's reported update state to a status line, or null for no line. Without a status
 * object, only bridgeOutdated decides, and an unrecognised state string falls back to the same
 * rule. The suffix prefers latestVersion and falls back to installedVersion; e.g. latestVersion
 * null and installedVersion v gives " v", while both missing gives no suffix. Only the available
 * and installing messages include the suffix.
 */
private fun bridgeUpdateText(status: CCBridgeUpdateStatus?, bridgeOutdated: Boolean): String? {
    if (status == null) {
        return if (bridgeOutdated) {
            if (L10n.isZh()) "Bridge 有新版本可用" else "Bridge update available"
        } else null
    }
    val version = status.latestVersion ?: status.installedVersion.orEmpty()
    val versionSuffix = if (version.isNotEmpty()) " $version" else ""
    return when (status.state) {
        "available" -> if (L10n.isZh()) {
            "Bridge 有新版本$versionSuffix，将自动更新"
        } else {
            "Bridge update$versionSuffix available; updating automatically"
        }
        "staged" -> if (L10n.isZh()) {
            "Bridge 更新已安装，下次重启生效"
        } else {
            "Bridge update installed; applies on restart"
        }
        "skipped" -> if (L10n.isZh()) "另一个 bridge 进程正在更新" else "Another bridge process is updating"
        "installing" -> if (L10n.isZh()) {
            "正在安装 bridge 更新$versionSuffix..."
        } else {
            "Installing bridge update$versionSuffix..."
        }
        "updated" -> if (L10n.isZh()) "Bridge 已更新，正在重新连接..." else "Bridge updated; reconnecting..."
        "error" -> if (L10n.isZh()) "Bridge 更新失败，会自动重试" else "Bridge update failed; it will retry"
        "checking" -> if (L10n.isZh()) "正在检查 bridge 更新..." else "Checking bridge update..."
        else -> if (bridgeOutdated) {
            if (L10n.isZh()) "Bridge 有新版本可用" else "Bridge update available"
        } else null
    }
}

/**
 * A null status or any state not listed, including checking, uses the tertiary color. This covers
 * the outdated-flag fallback text from bridgeUpdateText.
 */
private fun bridgeUpdateColor(status: CCBridgeUpdateStatus?): Color {
    return when (status?.state) {
        "available", "staged", "installing", "skipped" -> QuanemexColors.textSecondary
        "updated" -> QuanemexColors.accent
        "error" -> QuanemexColors.error
        else -> QuanemexColors.textTertiary
    }
}

/**
 * Tinted card for another Mac asking to take over. Its buttons only invoke the supplied lambdas,
 * so the caller binds them to the pending bridge id.
 */
@Composable
private fun PendingMacCard(
    row: CCBridgeRow,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.textTertiary.copy(alpha = 0.08f))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            L10n.codexPendingTitle,
            color = QuanemexColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            L10n.codexPendingMessage(row.machineName ?: "Mac"),
            color = QuanemexColors.textSecondary,
            fontSize = 12.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = onApprove,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(QuanemexColors.accent),
                content = approveButtonText,
            )
            TextButton(
                onClick = onReject,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(QuanemexColors.surface),
                content = rejectButtonText,
            )
        }
    }
}

/**
 * A 7 dp circle plus label. Online uses the success color and the online string; offline uses
 * tertiary for both the dot and the text.
 */
@Composable
private fun StatusDot(online: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(
                    if (online) QuanemexColors.success else QuanemexColors.textTertiary,
                ),
        )
        Text(
            text = if (online) L10n.codexConnectedMacOnline else L10n.codexConnectedMacOffline,
            color = if (online) QuanemexColors.textSecondary else QuanemexColors.textTertiary,
            fontSize = 12.sp,
        )
    }
}

/**
 * Formats the gap between an ISO instant and now in whole units, truncated by integer division.
 * Taking the absolute value makes a timestamp ahead of the device clock read as elapsed time too.
 * Examples: 59 s gives just now, 7500 s gives 7500/3600 = 2 hr ago, and 200000 s gives 2 days ago.
 */
private fun relativeTime(iso: String?): String? {
    if (iso.isNullOrEmpty()) return null
    // Instant.parse throws on malformed input; runCatching turns that into null, so the card omits
    // the line instead of failing.
    val then = runCatching { Instant.parse(iso) }.getOrNull() ?: return null
    val delta = abs(ChronoUnit.SECONDS.between(then, Instant.now()))
    val zh = L10n.isZh()
    return when {
        delta < 60 -> if (zh) "刚刚" else "just now"
        delta < 3600 -> {
            val m = delta / 60
            if (zh) "$m 分钟前" else "$m min ago"
        }
        delta < 86400 -> {
            val h = delta / 3600
            if (zh) "$h 小时前" else "$h hr ago"
        }
        else -> {
            val d = delta / 86400
            if (zh) "$d 天前" else "$d days ago"
        }
    }
}

/**
 * Builds the one-line installer command, putting the E2E flag into the QUANEMEX_CODEX_E2E
 * environment variable as the literal text true or false. On Mac the assignment prefixes the bash
 * process that runs the piped script. On Windows it is set in the PowerShell session before the
 * downloaded script is invoked.
 */
fun codexBridgeInstallCommand(platform: InstallPlatform, e2eEnabled: Boolean): String =
    if (platform == InstallPlatform.MAC) {
        "curl -fsSL https://bridge.example/install-codex | QUANEMEX_CODEX_E2E=$e2eEnabled bash"
    } else {
        // Windows — PowerShell
        "\$env:QUANEMEX_CODEX_E2E='$e2eEnabled'; irm https://bridge.example/install-codex.ps1 | iex"
    }

@Composable
fun CodexConnectedMacSection(viewModel: CodexConnectionViewModel) {
    L10n.languageFlow.collectAsState()
    val bridgeInfo by viewModel.bridgeInfo.collectAsState()
    // Returns before composing anything, including the remove dialog, when bridgeInfo or its
    // active row is null.
    val active = bridgeInfo?.active ?: return
    // Dialog visibility is local UI state and resets whenever this section leaves composition.
    var confirmRemove by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Comparing with true treats a null bridgeOutdated as false.
        ActiveMacCard(active, bridgeInfo?.updateStatus, bridgeInfo?.bridgeOutdated == true)
        // Another Mac asking to take over: approving switches to it, rejecting keeps this one.
        bridgeInfo?.pending?.let { pending ->
            PendingMacCard(
                row = pending,
                onApprove = { viewModel.approveTakeover(pending.bridgeId) },
                onReject = { viewModel.rejectTakeover(pending.bridgeId) },
            )
        }
        // Only opens the confirmation; removal itself happens from the dialog's confirm button.
        TextButton(onClick = { confirmRemove = true }) { Text(L10n.codexRemoveDevice, color = QuanemexColors.error) }
    }
    if (confirmRemove) {
        // Confirm, cancel and outside dismissal all clear the flag; confirm clears it before
        // calling removeDevice, so the dialog closes whatever that call does.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text(L10n.codexRemoveDeviceConfirmTitle) },
            text = { Text(L10n.codexRemoveDeviceConfirmMessage) },
            confirmButton = {
                TextButton(onClick = { confirmRemove = false; viewModel.removeDevice() }) {
                    Text(L10n.codexRemoveDevice, color = QuanemexColors.error)
                }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text(L10n.cancel) } },
        )
    }
}

/**
 * Copying is blocked only when E2E is on and registration is not ready: false/any gives true,
 * true/true gives true, true/false gives false.
 */
fun canCopyE2eInstallerCommand(e2eEnabled: Boolean, registrationReady: Boolean): Boolean =
    !e2eEnabled || registrationReady

/**
 * Button contents are stored as values with a RowScope receiver so they can be passed directly as
 * TextButton's content argument.
 */
internal val connectRetryButtonText: @Composable RowScope.() -> Unit = { Text(L10n.retry) }

/**
 * White text to sit on the accent background of the approve button.
 */
internal val approveButtonText: @Composable RowScope.() -> Unit = {
    Text(
        L10n.codexPendingApprove,
        color = Color.White,
        fontSize = 14.sp,
    )
}

/**
 * Secondary-color text to sit on the surface background of the reject button, keeping it visually
 * quieter than approve.
 */
internal val rejectButtonText: @Composable RowScope.() -> Unit = {
    Text(
        L10n.codexPendingReject,
        color = QuanemexColors.textSecondary,
        fontSize = 14.sp,
    )
}
