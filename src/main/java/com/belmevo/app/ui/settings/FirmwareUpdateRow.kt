/*
 * Draws the firmware line of a settings screen, and its trailing controls change with the update
 * phase held in FirmwareUpdateUiState. The caller owns the state and drives the update process.
 * This row only reads the state and calls onCheck, onUpdate or onCancel when the user taps. Under
 * the header row it may add a progress bar and one line of detail text. Two private helpers turn a
 * FirmwareBlock or an error code string into a message, and every label picks Chinese or English
 * through L10n.isZh().
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ble.FirmwareBlock
import com.belmevo.app.ble.FirmwareUpdatePhase
import com.belmevo.app.ble.FirmwareUpdateUiState
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
fun FirmwareUpdateRow(
    version: String?,
    state: FirmwareUpdateUiState,
    onCheck: () -> Unit,
    onUpdate: () -> Unit,
    onCancel: () -> Unit,
) {
    // The phase is read once, so the header branches, the progress bar and the detail line all use
    // the same value.
    val phase = state.phase
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(LucideIcons.cpu, null, modifier = Modifier.width(18.dp).size(12.dp), tint = QuanemexColors.textTertiary)
            Text(if (L10n.isZh()) "固件" else "Firmware", color = QuanemexColors.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            when (phase) {
                // Idle and Failed share one layout, so a failed update can be retried through
                // onCheck. Failed only changes the refresh icon to the error color.
                FirmwareUpdatePhase.Idle, FirmwareUpdatePhase.Failed -> {
                    // The installed version is shown with a single leading "v" whether or not the
                    // string already has one: "1.2.0" and "v1.2.0" both show "v1.2.0". A null
                    // version shows a dash.
                    Text(
                        text = version?.let { "v${it.removePrefix("v")}" } ?: "—",
                        color = QuanemexColors.textPrimary,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    IconButton(onClick = onCheck, modifier = Modifier.size(32.dp)) {
                        Icon(
                            LucideIcons.refreshCw,
                            contentDescription = if (L10n.isZh()) "检查更新" else "Check for updates",
                            modifier = Modifier.size(13.dp),
                            tint = if (phase == FirmwareUpdatePhase.Failed) QuanemexColors.error else QuanemexColors.accent,
                        )
                    }
                }
                FirmwareUpdatePhase.Available -> {
                    // If info is null, this shows just "v".
                    Text("v${state.info?.version.orEmpty()}", color = QuanemexColors.accent, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                    // The Update pill is only clickable when no block is set. When a block is set,
                    // the pill is dimmed to 40% alpha and the detail line below explains why.
                    Text(
                        if (L10n.isZh()) "更新" else "Update",
                        modifier = Modifier
                            .background(QuanemexColors.accent.copy(alpha = if (state.block == null) 1f else 0.4f), CircleShape)
                            .clickable(enabled = state.block == null, onClick = onUpdate)
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                    )
                }
                FirmwareUpdatePhase.Uploading -> {
                    // The progress fraction is scaled and truncated toward zero, so 0.457 shows
                    // "45%".
                    Text("${(state.progress * 100).toInt()}%", color = QuanemexColors.accent, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    IconButton(onClick = onCancel, modifier = Modifier.size(32.dp), content = `ComposableSingletons$FirmwareUpdateRow`.cancelIcon)
                }
                FirmwareUpdatePhase.Completed -> {
                    Icon(LucideIcons.circleCheck, null, modifier = Modifier.size(12.dp), tint = QuanemexColors.success)
                    Text(if (L10n.isZh()) "更新完成" else "Updated", color = QuanemexColors.success, fontSize = 11.sp)
                }
                else -> {
                    val color = if (phase == FirmwareUpdatePhase.Confirming) QuanemexColors.textSecondary else QuanemexColors.accent
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 1.5.dp, color = color)
                    val label = when (phase) {
                        FirmwareUpdatePhase.Downloading -> if (L10n.isZh()) "下载中..." else "Downloading..."
                        FirmwareUpdatePhase.Confirming -> if (L10n.isZh()) "确认中..." else "Confirming..."
                        FirmwareUpdatePhase.Reconnecting -> if (L10n.isZh()) "重启并重连..." else "Restarting..."
                        else -> null
                    }
                    label?.let {
                        Text(it, color = color, fontSize = 11.sp)
                    }
                }
            }
        }
        // The start padding of 26dp is the 18dp icon width plus the 8dp row spacing, so the bar
        // lines up under the "Firmware" label.
        if (phase == FirmwareUpdatePhase.Uploading) {
            LinearProgressIndicator(progress = { state.progress.toFloat() }, modifier = Modifier
                .fillMaxWidth()
                .padding(start = 26.dp), color = QuanemexColors.accent)
        }
        // Branch order decides which text wins. A failure message comes first. For Available, a
        // blocking reason replaces the changelog. The recording pause note shows only when none of
        // the earlier cases apply, in any other phase, Uploading included.
        val detail = when {
            phase == FirmwareUpdatePhase.Failed -> firmwareFailureText(state.errorCode)
            phase == FirmwareUpdatePhase.Available && state.block != null -> firmwareBlockText(state.block)
            phase == FirmwareUpdatePhase.Available -> state.info?.changelog
            state.pausedForRecording -> if (L10n.isZh()) "录音中，升级已暂停" else "Update paused while recording"
            else -> null
        }
        // When no case applies, no detail line is added at all.
        if (detail != null) {
            Text(detail, modifier = Modifier
                .fillMaxWidth()
                .padding(start = 26.dp), color = if (phase == FirmwareUpdatePhase.Failed) QuanemexColors.error else QuanemexColors.textTertiary, fontSize = 11.sp)
        }
    }
}

/**
 * The when has no else branch, so it must cover every FirmwareBlock value. BoardUnknown and
 * BoardMismatch share one message.
 */
private fun firmwareBlockText(block: FirmwareBlock): String = when (block) {
    FirmwareBlock.NotConnected -> if (L10n.isZh()) "请先连接此设备" else "Connect this device first"
    FirmwareBlock.BoardUnknown, FirmwareBlock.BoardMismatch -> if (L10n.isZh()) "无法确认适用于此设备的固件" else "Compatible firmware could not be verified"
    FirmwareBlock.PowerUnknown -> if (L10n.isZh()) "无法确认电池状态，暂不能升级" else "Battery status could not be verified; update unavailable"
    FirmwareBlock.BatteryRequired -> if (L10n.isZh()) "请安装电池后再升级" else "Fit a battery before updating"
    FirmwareBlock.LowBattery -> if (L10n.isZh()) "电量不足，请充电后再升级" else "Charge the battery before updating"
}

/**
 * Codes are matched as exact strings. Null or any unknown code falls through to the generic retry
 * message, and unsigned_image and board_mismatch share the verification message.
 */
private fun firmwareFailureText(code: String?): String = when (code) {
    "unsigned_image", "board_mismatch" -> if (L10n.isZh()) "固件验证失败" else "Firmware verification failed"
    "device_information_missing" -> if (L10n.isZh()) "无法读取设备固件版本" else "Could not read the device firmware version"
    "reconnect_timeout" -> if (L10n.isZh()) "固件已写入，但设备未能自动重连" else "Firmware was written, but the device did not reconnect"
    "connection_lost" -> if (L10n.isZh()) "设备连接已断开，请重新连接后重试" else "Device disconnected. Reconnect and try again"
    else -> if (L10n.isZh()) "固件升级失败，请重试" else "Firmware update failed. Try again"
}
