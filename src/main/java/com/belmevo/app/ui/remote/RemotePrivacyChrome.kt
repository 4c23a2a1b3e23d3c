/*
 * Renders the privacy controls for a remote session: a compact status pill, a short-lived notice
 * bubble and a bottom sheet of security switches. The label and message extension functions turn
 * RemotePrivacyPill and RemotePrivacyNoticeKind values into user-facing text, each passing an
 * English and a Chinese string to remoteCopy. The views use that text both on screen and for
 * accessibility. None of the composables holds privacy state of its own: each reads a
 * RemotePrivacyUi or RemotePrivacyNotice and reports taps through callbacks, so the caller must
 * apply changes and supply new values before anything on screen updates.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors

/**
 * Picks the pill's short label. TurningOn, TurningOff, On and Failed each have their own text;
 * every other value, including Unsupported, Unknown and StateMissing used below, falls back to the
 * generic "Privacy" label.
 */
internal fun RemotePrivacyPill.label(): String = when (this) {
    RemotePrivacyPill.TurningOn -> remoteCopy("Turning on", "开启中")
    RemotePrivacyPill.TurningOff -> remoteCopy("Turning off", "关闭中")
    RemotePrivacyPill.On -> remoteCopy("Privacy on", "防窥中")
    RemotePrivacyPill.Failed -> remoteCopy("Privacy failed", "防窥失效")
    else -> remoteCopy("Privacy", "防窥")
}

/**
 * Picks a notice's message. The platform argument matters only for UpdateRequired. There, a
 * platform that RemoteTargetPlatform.from maps to MacOS gets the Mac update wording, and any other
 * result gets the generic not-supported text.
 */
internal fun RemotePrivacyNoticeKind.message(platform: String? = null): String = when (this) {
    RemotePrivacyNoticeKind.TurnedOff ->
        remoteCopy("Privacy screen off. The computer screen is visible", "已关闭防窥，电脑屏幕已亮")
    RemotePrivacyNoticeKind.ReleasedLocally ->
        remoteCopy("Privacy screen was turned off on the computer", "电脑本地已解除防窥")
    RemotePrivacyNoticeKind.CaptureExclusionUnavailable ->
        remoteCopy(
            "This computer can't use the privacy screen right now (capture can't exclude it)",
            "这台电脑当前无法防窥（画面采集不支持遮挡）",
        )
    // This is the only kind that RemotePrivacyNoticeView makes clickable for a retry, which
    // matches the "Tap to retry" wording.
    RemotePrivacyNoticeKind.DisplayUncovered ->
        remoteCopy("A display isn't covered. Tap to retry", "有显示器未被遮挡，点按重试")
    RemotePrivacyNoticeKind.MuteUnavailable ->
        remoteCopy("The computer couldn't be muted", "电脑无法静音")
    RemotePrivacyNoticeKind.UpdateRequired -> if (
        RemoteTargetPlatform.from(platform) == RemoteTargetPlatform.MacOS
    ) {
        remoteCopy(
            "Update Quanemex on the Mac to use the privacy screen",
            "Mac 上的 Quanemex 需要更新后才能防窥",
        )
    } else {
        remoteCopy("Privacy screen is not supported on this computer.", "这台电脑暂不支持防窥。")
    }
    RemotePrivacyNoticeKind.SupportUnknown ->
        remoteCopy(
            "Couldn't confirm privacy screen support. Try again shortly",
            "暂时无法确认这台电脑是否支持防窥，请稍后再试",
        )
    RemotePrivacyNoticeKind.ControlNotReady ->
        remoteCopy("Control connection is not ready. Try again shortly", "控制连接暂未就绪，请稍后再试")
    // The when has no else branch and is used as an expression, so adding a
    // RemotePrivacyNoticeKind value will not compile until it gets a message here.
    RemotePrivacyNoticeKind.NoResponse ->
        remoteCopy("The computer didn't respond. Try again", "电脑未响应防窥设置，请重试")
}

/**
 * Draws the status pill at a fixed 32dp height. A tap or a long press each plays its own haptic
 * effect before calling its callback. Accessibility services see the pill as a switch, and its
 * description is the same label shown as text.
 */
@Composable
fun RemotePrivacyPillView(
    ui: RemotePrivacyUi,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    val pill = ui.pill
    // While the pill reports showsProgress, a small spinner takes the icon's place, signalling
    // that a change is still under way.
    val isAction = pill.showsProgress
    // These three states dim the foreground to 45% white so the pill reads as inactive. They still
    // receive taps and long presses like any other state.
    val isMuted =
        pill == RemotePrivacyPill.Unsupported ||
            pill == RemotePrivacyPill.Unknown ||
            pill == RemotePrivacyPill.StateMissing
    // On flips the pill to a white fill with black content, and Failed uses the theme error color
    // with white content. Every other state sits on 45% black with white content.
    val activeBackground =
        when (pill) {
            RemotePrivacyPill.On -> Color.White
            RemotePrivacyPill.Failed -> QuanemexColors.error
            else -> Color.Black.copy(alpha = 0.45f)
        }
    val foreground =
        when (pill) {
            RemotePrivacyPill.On -> Color.Black
            RemotePrivacyPill.Failed -> Color.White
            else -> Color.White.copy(alpha = if (isMuted) 0.45f else 1f)
        }
    val label = pill.label()
    // Flat fill with a faint white edge; the edge is hidden while the pill is filled white.
    Row(
        modifier =
            modifier
                .height(32.dp)
                .clip(CircleShape)
                .background(activeBackground, CircleShape)
                .border(
                    1.dp,
                    Color.White.copy(alpha = if (pill == RemotePrivacyPill.On) 0f else 0.18f),
                    CircleShape,
                )
                .combinedClickable(
                    role = Role.Switch,
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onTap()
                    },
                    onLongClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onLongPress()
                    },
                )
                .semantics { contentDescription = label }
                .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        if (isAction) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                color = foreground,
                strokeWidth = 1.5.dp,
            )
        } else {
            // An eye-off icon marks privacy as active and a warning triangle marks failure. The
            // icon has a null content description because the row's semantics already carry the
            // label.
            Icon(
                imageVector =
                    when (pill) {
                        RemotePrivacyPill.On -> LucideIcons.EyeOff
                        RemotePrivacyPill.Failed -> LucideIcons.TriangleAlert
                        else -> LucideIcons.Eye
                    },
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = foreground,
            )
        }
        // maxLines = 1 keeps a long label from wrapping, since the pill's height is fixed.
        Text(
            label,
            color = foreground,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Shows a notice as a dark, fully rounded bubble. The whole bubble is clickable only for
 * DisplayUncovered, where it calls onRetry. An undo button is added whenever the kind's offersUndo
 * is true.
 */
@Composable
fun RemotePrivacyNoticeView(
    notice: RemotePrivacyNotice,
    onUndo: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    platform: String? = null,
) {
    val isRetryable = notice.kind == RemotePrivacyNoticeKind.DisplayUncovered
    // The clickable is applied after the clip and the background but before the padding, so the
    // tap area covers the padded bubble and its ripple stays inside the rounded shape. The end
    // padding shrinks to 6dp only for TurnedOff; all other kinds keep 14dp on both sides.
    Row(
        modifier =
            modifier
                .clip(CircleShape)
                .background(Color(0xDA2C2C2E))
                .then(
                    if (isRetryable) Modifier.clickable(onClick = onRetry) else Modifier,
                )
                .padding(
                    start = 14.dp,
                    top = 6.dp,
                    end = if (notice.kind == RemotePrivacyNoticeKind.TurnedOff) 6.dp else 14.dp,
                    bottom = 6.dp,
                )
                .heightIn(min = 32.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Up to two lines are allowed so that longer messages can wrap. The minimum height of 32dp
        // lets the bubble grow to fit them.
        Text(
            notice.kind.message(platform),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
        )
        // Undo depends only on offersUndo and is checked separately from the retry click. The
        // TextButton handles its own taps through onUndo.
        if (notice.kind.offersUndo) {
            TextButton(
                onClick = onUndo,
                contentPadding = PaddingValues(horizontal = 10.dp),
                content = ComposableSingletonsRemotePrivacyChrome.undoText,
            )
        }
    }
}

/**
 * Opens the Security sheet. Each switch sends a complete RemotePrivacySettings, built by ui.with
 * with only that one field changed. The sheet does not store the toggled value, so a switch moves
 * only after the caller passes back an updated ui.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemotePrivacySheet(
    ui: RemotePrivacyUi,
    onSet: (RemotePrivacySettings) -> Unit,
    platform: String? = null,
    onDismiss: () -> Unit,
) {
    // All three switches are enabled only when support is known to be true (null counts as
    // unsupported), a host state has arrived, and no change is pending. For example, supported =
    // true with a non-null pending value disables every switch.
    val available = ui.supported == true && ui.state != null && ui.pending == null
    // skipPartiallyExpanded opens the sheet at full height instead of stopping at a half-open
    // state.
    val sheetState =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
        )
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = QuanemexColors.background,
        contentColor = QuanemexColors.textPrimary,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    remoteCopy("Security", "安全"),
                    modifier = Modifier.weight(1f),
                    color = QuanemexColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Done only dismisses the sheet. Each setting has already been sent through onSet
                // when its switch changed.
                TextButton(
                    onClick = onDismiss,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = QuanemexColors.textPrimary,
                    ),
                    content = ComposableSingletonsRemotePrivacyChrome.doneText,
                )
            }
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(QuanemexColors.surfaceLight),
            ) {
                // This switch reads ui.displayedScreen, while the mute and lock switches read
                // fields of ui.settings.
                PrivacySwitchRow(
                    title = remoteCopy("Host privacy screen", "被控端防窥"),
                    checked = ui.displayedScreen,
                    enabled = available,
                    onChange = { onSet(ui.with(screen = it)) },
                )
                HorizontalDivider(
                    modifier = Modifier.padding(start = 16.dp),
                    color = QuanemexColors.divider,
                )
                PrivacySwitchRow(
                    title = remoteCopy("Mute the host", "被控端静音"),
                    caption =
                        ui.state?.let {
                            // The caption shows the computer's reported mute state from ui.state,
                            // which can differ from the requested value shown by the switch. With
                            // no state, there is no caption.
                            if (it.muted) {
                                remoteCopy("Computer is muted", "电脑已静音")
                            } else {
                                remoteCopy("Computer is not muted", "电脑未静音")
                            }
                        },
                    checked = ui.settings.mute,
                    enabled = available,
                    onChange = { onSet(ui.with(mute = it)) },
                )
                HorizontalDivider(
                    modifier = Modifier.padding(start = 16.dp),
                    color = QuanemexColors.divider,
                )
                PrivacySwitchRow(
                    title = remoteCopy("Lock this computer when the session ends", "远程结束后锁定这台电脑"),
                    checked = ui.settings.lockOnEnd,
                    enabled = available,
                    onChange = { onSet(ui.with(lockOnEnd = it)) },
                )
            }
            Text(
                remoteCopy(
                    "These settings are remembered for the next session with this computer",
                    "设置会记住，下次连接这台电脑时沿用",
                ),
                modifier = Modifier.padding(start = 4.dp, top = 6.dp),
                color = QuanemexColors.textSecondary,
                fontSize = 12.sp,
            )
            // The local-release hint is shown only when the platform resolves to MacOS, matching
            // the Mac-only shortcut it describes.
            if (RemoteTargetPlatform.from(platform) == RemoteTargetPlatform.MacOS) {
                Text(
                    remoteCopy(
                        "Press the release shortcut on the Mac (default ⌃⌥⌘P) to turn the privacy screen off locally",
                        "在 Mac 上按解除防窥快捷键（默认 ⌃⌥⌘P）可本地解除",
                    ),
                    modifier = Modifier.padding(start = 4.dp),
                    color = QuanemexColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** A titled switch row with an optional caption, used by the Security sheet. */
@Composable
private fun PrivacySwitchRow(
    title: String,
    checked: Boolean,
    enabled: Boolean,
    caption: String? = null,
    onChange: (Boolean) -> Unit,
) {
    // The row itself is not clickable, so only the Switch can change the value. Haptic feedback
    // plays before onChange on every toggle.
    val haptic = LocalHapticFeedback.current
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title and caption all the width the Switch leaves, which keeps the
        // Switch at the trailing edge.
        Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
            Text(title, color = QuanemexColors.textPrimary, fontSize = 15.sp)
            // A null caption adds no second line. The row's 52dp minimum height then keeps
            // single-line rows the same size.
            if (caption != null) {
                Text(caption, color = QuanemexColors.textSecondary, fontSize = 12.sp)
            }
        }
        Switch(
            checked = checked,
            enabled = enabled,
            onCheckedChange = {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onChange(it)
            },
            colors =
                SwitchDefaults.colors(
                    checkedThumbColor = QuanemexColors.surfaceLight,
                    checkedTrackColor = QuanemexColors.brand,
                    uncheckedThumbColor = QuanemexColors.textSecondary,
                    uncheckedTrackColor = QuanemexColors.surfaceHover,
                    uncheckedBorderColor = QuanemexColors.textTertiary,
                ),
        )
    }
}
