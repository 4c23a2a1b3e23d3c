/*
 * Turns a remote session's media state into localized status text and draws the overlay chrome for
 * that session. remoteCopy picks the English or Chinese string, title maps the controller phase to
 * a short label, and explanation builds a longer message. RemoteSessionHeader and
 * RemoteSessionOutcome both read the same RemoteMediaState and show these strings next to progress
 * spinners, status dots, icons and buttons. RemoteControlPicker lists either the interaction modes
 * or the displays and system actions, inside the shared remoteChrome styling. None of the
 * composables keeps state of its own: every user choice leaves through a callback parameter.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

import java.util.Locale

/**
 * Every user-facing string in this file passes through here, so both variants must be supplied;
 * L10n.isZh is read on each call and nothing is cached.
 */
fun remoteCopy(en: String, zh: String): String = if (L10n.isZh) zh else en

/**
 * The when has no else, so it must name every phase, and a new RemoteControllerPhase value fails
 * to compile here until it gets a label. Requesting and AwaitingAuthorization share one label; the
 * finer wording for awaiting authorization comes from explanation.
 */
fun RemoteMediaState.title(): String = when (phase) {
    RemoteControllerPhase.Idle -> remoteCopy("Ready", "准备连接")
    RemoteControllerPhase.Requesting, RemoteControllerPhase.AwaitingAuthorization ->
        remoteCopy("Connecting", "正在连接")
    RemoteControllerPhase.Signaling -> remoteCopy("Negotiating", "正在协商连接")
    RemoteControllerPhase.Connecting -> remoteCopy("Connecting", "正在建立连接")
    // In Viewing, a null controlUnavailableReason means the picture is up and input is still being
    // set up. A non-null reason means input is unavailable, so the session is labeled view only.
    RemoteControllerPhase.Viewing -> if (controlUnavailableReason == null) {
        remoteCopy("Viewing · Connecting Controls", "画面已显示，正在连接控制")
    } else {
        remoteCopy("View Only", "仅观看")
    }
    RemoteControllerPhase.Controlling -> remoteCopy("Controlling", "正在控制")
    RemoteControllerPhase.Reconnecting -> remoteCopy("Reconnecting", "正在重新连接")
    RemoteControllerPhase.Ending -> remoteCopy("Ending", "正在结束")
    RemoteControllerPhase.Ended -> remoteCopy("Ended", "已结束")
    // With recoveryWaiting set, a Failed session is labeled as waiting rather than failed,
    // matching the recovery branch that explanation checks first.
    RemoteControllerPhase.Failed -> if (recoveryWaiting) {
        remoteCopy("Waiting to Reconnect", "等待恢复连接")
    } else {
        remoteCopy("Connection Failed", "连接失败")
    }
}

/**
 * Precedence runs in three steps: a recovery wait beats everything, then a known failure or
 * control code, then the phase. For example, with phase Failed and failureCode
 * "remote_approval_denied", the denial text is returned instead of the generic failed text.
 */
fun RemoteMediaState.explanation(hostName: String? = null, platform: String? = null): String {
    // Every branch of recoveryWait returns, so while waiting none of the code or phase messages
    // below can appear.
    if (recoveryWaiting) {
        return when (recoveryWait) {
            RemoteRecoveryWait.PhoneOffline -> remoteCopy(
                "Your phone is offline. Connection will resume when the network returns.",
                "手机网络不可用，联网后将自动连接。"
            )
            RemoteRecoveryWait.MacUnavailable -> remoteCopy(
                "Waiting for this computer. Connection will resume when it is available.",
                "暂时联系不上这台电脑，恢复可用后将自动连接。"
            )
            RemoteRecoveryWait.MacUnknown -> remoteCopy(
                "The computer’s status is unavailable. Checking again automatically.",
                "暂时无法确认电脑状态，将继续检查。"
            )
            RemoteRecoveryWait.StatusUnavailable -> remoteCopy(
                "Connection status is unavailable. Checking again automatically; you can also retry.",
                "暂时无法更新连接状态，将继续检查。也可以手动重试。"
            )
            // With no specific wait reason, only the exhausted-reconnect code gets the "open
            // Quanemex on the computer" advice; every other case gets the generic retry text.
            null -> if (failureCode == "remote_reconnect_exhausted") {
                remoteCopy(
                    "Could not reach this computer. Open Quanemex on the computer, then retry. Same Wi-Fi is faster.",
                    "连不上这台电脑。请在电脑上打开 Quanemex 后点重试。同一 Wi-Fi 会更快。"
                )
            } else {
                remoteCopy("Could not connect. Please try again.", "连接未能完成，请重试")
            }
        }
    }
    // failureCode wins over controlUnavailableReason. For example, with failureCode null and
    // controlUnavailableReason "input_gate", the input-unavailable text for the target platform is
    // returned.
    val code = failureCode ?: controlUnavailableReason
    if (code != null) {
        // This when is a statement with no else, so a code it doesn't list falls through to the
        // phase-based text below. One example is "remote_reconnect_exhausted" when recoveryWaiting
        // is false. The platform-specific codes are handed to RemoteTargetPlatform, which builds
        // the text from the platform string.
        when (code) {
            "peer_lost", "injection_failed", "channel_closed", "capture_unavailable",
            "accessibility_revoked", "input_desktop_unavailable", "input_gate" ->
                return RemoteTargetPlatform.from(platform).inputUnavailable(
                    failureCode ?: controlUnavailableReason,
                    L10n.isZh
                )
            "remote_approval_denied" -> return remoteCopy("The computer denied this connection.", "电脑拒绝了这次连接。")
            "remote_approval_timeout" -> return remoteCopy("The computer did not confirm this connection. Please try again.", "电脑尚未确认这次连接，请重试。")
            "remote_host_not_found" -> return remoteCopy(
                "This computer is no longer available to this account. Return to the device list to check.",
                "这台电脑已不在当前账号的可连接设备中。请返回设备列表确认。"
            )
            "host_credential_revoked", "remote_host_revoked", "remote_host_session_forbidden", "revoked",
            "remote_session_forbidden" -> return remoteCopy(
                "Remote access is no longer authorized. Check sign-in and authorization on both devices before reconnecting.",
                "远程访问授权已失效。请确认两端登录与授权后重新连接。"
            )
            "remote_session_agent_control" -> return RemoteFailureExplanation.message(failureExplanation, L10n.isZh)
            "remote_host_setup_required" -> return RemoteTargetPlatform.from(platform).setupGuidance(L10n.isZh)
            "remote_host_restart_required" -> return remoteCopy("Quanemex needs to be reopened on the computer before you retry.", "电脑上的 Quanemex 需要重新打开，请处理后重试。")
            "remote_access_paused" -> return remoteCopy("Remote access is paused on the computer. Resume it on the computer to reconnect.", "电脑已暂停远程访问。在电脑上恢复后可重新连接。")
            "remote_access_disabled" -> return remoteCopy("Remote access was turned off on the computer. Check permissions and remote access settings on the computer, then try again.", "电脑已关闭远程访问。请在电脑上检查权限与远程访问设置后重试。")
            "remote_access_signed_out" -> return remoteCopy("The computer signed out, ending the remote session. Sign in on the computer to reconnect.", "电脑已退出登录，远程会话随之结束。在电脑上重新登录后可再次连接。")
            "remote_screen_recording_denied" -> return remoteCopy("This computer could not capture the screen. Fully quit Quanemex, open it again, and retry.", "电脑这一次没采到屏幕。请完全退出 Quanemex 再打开，然后重试。")
            "remote_screen_recording_stopped_by_user" -> return remoteCopy("Screen sharing was stopped on the computer.", "电脑已停止共享屏幕。")
            "remote_capture_entitlement_missing" -> return remoteCopy("This computer app is missing screen capture capability. Update the app.", "当前电脑客户端缺少屏幕捕获能力，请更新客户端。")
            "remote_session_limit" -> return RemoteFailureExplanation.message(failureExplanation, L10n.isZh)
            "remote_session_request_conflict" -> return remoteCopy("This connection request conflicts with an earlier request. Reconnect to start a new request.", "这次连接请求发生冲突。请点击重新连接，发起新的请求。")
        }
    }
    // Idle, Requesting, Controlling and Ending yield an empty string here. Callers treat empty as
    // "nothing to show".
    return when (phase) {
        RemoteControllerPhase.AwaitingAuthorization -> L10n.remoteWaitingApproval
        RemoteControllerPhase.Signaling -> remoteCopy("Negotiating media path…", "正在协商媒体链路…")
        RemoteControllerPhase.Connecting -> remoteCopy("Waiting for the computer’s picture…", "正在等待电脑画面…")
        // A reason reaching this point is one the code table above did not match, but it is still
        // passed to inputUnavailable. With no reason, the result is empty.
        RemoteControllerPhase.Viewing -> controlUnavailableReason?.let {
            RemoteTargetPlatform.from(platform).inputUnavailable(it, L10n.isZh)
        }.orEmpty()
        // Parking is checked before attempts. For example, rebuildAttempt 2 with recoveryParked
        // false gives the "still trying" text, while recoveryParked true gives the
        // resume-on-return text whatever the attempt count.
        RemoteControllerPhase.Reconnecting -> when {
            recoveryParked -> remoteCopy("Connection will resume when you return to Quanemex", "返回 Quanemex 后将立即恢复连接")
            rebuildAttempt > 0 -> remoteCopy("Direct connection not established yet. Still trying…", "尚未建立直连，正在继续尝试…")
            else -> remoteCopy("Resuming connection…", "正在恢复连接…")
        }
        RemoteControllerPhase.Ended -> remoteCopy("The remote session has ended.", "远程会话已结束。")
        RemoteControllerPhase.Failed -> remoteCopy("Remote connection failed. Check that the computer is online and try again.", "远程连接失败，请检查电脑是否在线后重试。")
        else -> ""
    }
}

/**
 * Top bar: a back button, the name and status, a privacy pill, a zoom badge and optional terminal
 * and files buttons. The terminal and files buttons appear only when their callbacks are non-null.
 */
@Composable
fun RemoteSessionHeader(name: String, media: RemoteMediaState, zoom: Double, onClose: () -> Unit, onPrivacyTap: () -> Unit, onPrivacyLongPress: () -> Unit, modifier: Modifier = Modifier, onFiles: (() -> Unit)? = null, platform: String? = null, onTerminal: (() -> Unit)? = null) {
    Row(modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Black.copy(0.55f), Color.Transparent))).padding(horizontal = 12.dp, vertical = 6.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
        // The 44dp clickable box around the 36dp visible circle makes the touch target larger than
        // the drawn button. The files button reuses the same pattern.
        Box(Modifier.size(44.dp).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
            Box(Modifier.size(36.dp).background(Color.Black.copy(0.45f), CircleShape).border(1.dp, Color.White.copy(0.18f), CircleShape), contentAlignment = Alignment.Center) {
                Icon(LucideIcons.AutoMirrored.ChevronLeft, remoteCopy("Back", "返回"), Modifier.size(17.dp), tint = Color.White)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Phases whose showsProgress is true get a small spinner. Otherwise a dot is
                // drawn: blue for Viewing or Controlling, orange for Failed, gray for any other
                // phase.
                if (media.phase.showsProgress) CircularProgressIndicator(Modifier.size(10.dp), color = Color.White, strokeWidth = 1.dp)
                else Box(Modifier.size(7.dp).background(when (media.phase) { RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling -> Color(0xFF007AFF); RemoteControllerPhase.Failed -> Color(0xFFFF9500); else -> Color.Gray }, CircleShape))
                Text(media.title(), color = Color.White.copy(0.82f), fontSize = 12.sp, maxLines = 2)
            }
            // A second line appears only in the view-only state, so the user sees why input is
            // missing. hostName is not passed.
            if (media.phase == RemoteControllerPhase.Viewing && media.controlUnavailableReason != null) {
                Text(media.explanation(platform = platform), color = Color.White.copy(0.82f), fontSize = 12.sp)
            }
        }
        // The privacy pill appears only while the picture is shown, in Viewing or Controlling.
        if (media.phase in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling)) RemotePrivacyPillView(media.privacy, onPrivacyTap, onPrivacyLongPress)
        // The badge appears only above 1.0 zoom. Locale.ROOT keeps the decimal point a dot on
        // every device, so 1.5 renders as "1.5×" and never "1,5×".
        if (zoom > 1.0) Text("%.1f×".format(Locale.ROOT, zoom), Modifier.background(Color.Black.copy(0.45f), CircleShape).border(1.dp, Color.White.copy(0.18f), CircleShape).padding(horizontal = 9.dp, vertical = 6.dp), color = Color.White.copy(0.9f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        if (onTerminal != null) IconButton(onClick = onTerminal, content = ComposableSingletonsRemoteSessionChrome.terminalIcon)
        if (onFiles != null) Box(Modifier.size(44.dp).clickable(onClick = onFiles), contentAlignment = Alignment.Center) {
            Box(Modifier.size(36.dp).background(Color.Black.copy(0.45f), CircleShape).border(1.dp, Color.White.copy(0.18f), CircleShape), contentAlignment = Alignment.Center) {
                Icon(LucideIcons.Folder, L10n.RemoteFiles.entry, Modifier.size(18.dp), tint = Color.White)
            }
        }
    }
}

/**
 * Centered card for progress, failure and end states. Failed and Ended cards get an icon and a
 * retry button, while progress cards get a spinner.
 */
@Composable
fun RemoteSessionOutcome(media: RemoteMediaState, onRetry: () -> Unit, modifier: Modifier = Modifier, hostName: String? = null, platform: String? = null) {
    val failed = media.phase == RemoteControllerPhase.Failed
    val ended = media.phase == RemoteControllerPhase.Ended
    // Any phase that is not Failed, Ended or a progress phase draws nothing, which leaves the live
    // picture uncovered.
    if (!failed && !ended && !media.phase.showsProgress) return
    // The progress card is slightly narrower, with tighter corners and a lighter title than the
    // failed or ended card.
    val small = !failed && !ended
    Column(modifier.padding(24.dp).widthIn(max = if (small) 340.dp else 360.dp).clip(RoundedCornerShape(if (small) 22.dp else 24.dp)).background(Color(0xE62C2C2E)).padding(24.dp), Arrangement.spacedBy(14.dp), Alignment.CenterHorizontally) {
        // Failed shows WifiOff and Ended shows RefreshCw, both tinted orange.
        if (small) CircularProgressIndicator(color = Color.White) else Icon(if (failed) LucideIcons.WifiOff else LucideIcons.RefreshCw, null, Modifier.size(30.dp), tint = Color(0xFFFF9500))
        // Failed with recoveryWaiting reads as an interruption rather than a failure. Progress
        // cards reuse the phase title.
        Text(
            if (failed && media.recoveryWaiting) remoteCopy("Connection Interrupted", "连接暂时中断")
            else if (failed) remoteCopy("Couldn’t Connect", "无法连接这台电脑")
            else if (ended) remoteCopy("Connection Ended", "连接已结束")
            else media.title(),
            color = Color.White,
            fontSize = if (small) 17.sp else 20.sp,
            fontWeight = if (small) FontWeight.SemiBold else FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        // An empty explanation adds no text row. For example, Requesting produces an empty
        // explanation, so its card shows only the spinner and the title.
        media.explanation(hostName, platform).takeIf { it.isNotEmpty() }?.let { Text(it, color = Color.White.copy(0.7f), fontSize = 13.sp, textAlign = TextAlign.Center) }
        // Retry is offered only for Failed or Ended. Progress cards have no button.
        if (failed || ended) Button(onRetry, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.accent), content = ComposableSingletonsRemoteSessionChrome.tryAgainText)
    }
}

/**
 * The shadow is drawn before clipping, with clip = false, so it stays visible outside the rounded
 * shape. The clip then makes the background and border follow that shape. Swapping the order would
 * cut the shadow off.
 */
fun Modifier.remoteChrome(shape: RoundedCornerShape = RoundedCornerShape(22.dp)): Modifier =
    this.shadow(18.dp, shape, clip = false, ambientColor = Color.Black.copy(0.32f), spotColor = Color.Black.copy(0.32f)).clip(shape).background(Color.Black.copy(0.5f)).border(0.8.dp, Color.White.copy(0.22f), shape)

/**
 * The Mode panel offers Trackpad and Direct Touch. Any other panel lists the displays followed by
 * the two system actions.
 */
@Composable
fun RemoteControlPicker(panel: RemoteControlPanel, mode: RemoteInteractionMode, media: RemoteMediaState, onMode: (RemoteInteractionMode) -> Unit, onDisplay: (String) -> Unit, onSystemAction: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // The Mode panel is 220dp wide and the display panel 320dp, which leaves room for labels such
    // as "Display 2 · Main · 2560×1440".
    Column(modifier.width(if (panel == RemoteControlPanel.Mode) 220.dp else 320.dp).remoteChrome().padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        if (panel == RemoteControlPanel.Mode) {
            RemotePickerRow(
                remoteCopy("Trackpad", "触控板"),
                LucideIcons.Mouse,
                mode == RemoteInteractionMode.Trackpad,
                true
            ) { onMode(RemoteInteractionMode.Trackpad) }
            RemotePickerRow(
                remoteCopy("Direct Touch", "直接触控"),
                LucideIcons.Hand,
                mode == RemoteInteractionMode.DirectTouch,
                true
            ) { onMode(RemoteInteractionMode.DirectTouch) }
        } else {
            // Labels are numbered from 1 by list position. A row is disabled when its display is
            // already active or when any display switch is pending, so a second switch can't start
            // before the first completes.
            media.displays.forEachIndexed { index, display ->
                val label =
                    remoteCopy("Display ${index + 1}", "显示器 ${index + 1}") +
                    (if (display.isMain) remoteCopy(" · Main", " · 主屏") else "") +
                    " · ${display.pixelWidth}×${display.pixelHeight}"
                RemotePickerRow(
                    title = label,
                    icon = LucideIcons.Monitor,
                    selected = display.id == media.activeDisplayId,
                    enabled = display.id != media.activeDisplayId && !media.displaySwitchPending
                ) { onDisplay(display.id) }
            }
            // The divider appears only when at least one display row sits above the system
            // actions.
            if (media.displays.isNotEmpty()) {
                HorizontalDivider(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = Color.White.copy(0.12f))
            }
            // Show Desktop sends false and Mission Control sends true. Both rows are never drawn
            // as selected and are enabled only when canAcceptSystemAction is true.
            RemotePickerRow(
                remoteCopy("Show Desktop", "显示桌面"),
                LucideIcons.Monitor,
                false,
                media.canAcceptSystemAction
            ) { onSystemAction(false) }
            RemotePickerRow(
                remoteCopy("Mission Control", "展开所有窗口"),
                LucideIcons.PanelsTopLeft,
                false,
                media.canAcceptSystemAction
            ) { onSystemAction(true) }
        }
    }
}

@Composable
private fun RemotePickerRow(title: String, icon: ImageVector, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Text is dimmed only when a row is disabled and not selected. The active display row is
    // disabled but selected, so it stays full white.
    val foreground = Color.White.copy(if (!enabled && !selected) 0.45f else 1f)
    Row(
        Modifier.fillMaxWidth().clip(CircleShape)
            .background(if (selected) Color.White.copy(0.16f) else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(28.dp).background(Color.White.copy(0.12f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, Modifier.size(15.dp), tint = foreground)
        }
        Text(title, Modifier.weight(1f), color = foreground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        // The check mark uses the same foreground color as the icon and title.
        if (selected) Icon(LucideIcons.Check, null, Modifier.size(13.dp), tint = foreground)
    }
}
