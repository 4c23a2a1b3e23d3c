package com.belmevo.app.ring

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Ring settings for the phone pointer: an enable switch, a status line and
 * calibrate/cancel and refresh actions.
 */
@Composable
fun RingPointerSettings(
    state: RingPointerSession,
    connected: Boolean,
    enable: (Boolean) -> Unit,
    calibrate: () -> Unit,
    cancel: () -> Unit,
    refresh: () -> Unit,
) {
    // Toggling needs a live connection, a fresh report and no request in flight.
    val canToggle = connected && state.fresh && state.pending == null
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                L10n.ringPhonePointer,
                modifier = Modifier.weight(1f),
                color = QuanemexColors.textPrimary,
            )
            // Checked follows the last report, not the tap; a null report shows off.
            Switch(
                checked = state.report?.phoneEnabled == true,
                onCheckedChange = enable,
                enabled = canToggle && !state.calibrating,
            )
        }
        Text(
            L10n.ringPointerScope,
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
        )
        // Pointer states 6, 7, 9 and 10 are shown by their own text even when the pointer is unavailable.
        val stateText = when {
            // Order matters: failure, a waiting request and a stale report all hide the reported
            // state.
            state.failed -> L10n.ringPointerFailed
            state.pending != null -> L10n.ringPointerWaiting
            !state.fresh -> L10n.ringPointerUnknown
            state.report?.state in listOf(6, 7, 9, 10) -> L10n.ringPointerState(state.report?.state ?: 0)
            state.report?.available == false -> L10n.ringPointerUnavailable
            else -> L10n.ringPointerState(state.report?.state ?: 0)
        }
        Text(
            text = stateText,
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
        )
        // Calibrating and cancelling share this button, so it stays enabled during calibration. It
        // needs a report with available == true; a null report disables it.
        TextButton(
            onClick = if (state.calibrating) cancel else calibrate,
            enabled = canToggle && state.report?.available == true,
        ) {
            Text(if (state.calibrating) L10n.ringPointerCancel else L10n.ringPointerCalibrate)
        }
        // Unlike the other controls, refresh does not need a fresh report, so a stale state can
        // still be reloaded.
        TextButton(
            onClick = refresh,
            enabled = connected && state.pending == null && !state.calibrating,
        ) {
            Text(L10n.ringRefresh)
        }
    }
}
