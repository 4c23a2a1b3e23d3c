package com.belmevo.app.ring

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.util.Locale

private fun isSearching(state: State<Boolean>): Boolean = state.value

private fun setSelectedAddress(
    state: MutableState<String>,
    s: String,
): Unit { state.value = s }

private fun setSearchText(
    state: MutableState<String>,
    s: String,
): Unit { state.value = s }

private fun setAddressInput(
    state: MutableState<String>,
    s: String,
): Unit { state.value = s }

@Composable
private fun addButtonLabel(
    state: State<Boolean>,
    it: RowScope,
) { Text(if (isSearching(state)) L10n.ringStopSearch else L10n.ringAdd, color = QuanemexColors.accent) }

private fun addDiscoveredRing(model: RingViewModel, s: String) {
    // Discovery is stopped before the found ring is added.
    model.ring.stopDiscovery()
    model.ring.add(s)
}

// Clears the search text and takes the picked address.
private fun pickAddress(
    s: String,
    state: MutableState<String>,
    state2: MutableState<String>,
) {
    setSearchText(state, "")
    setSelectedAddress(state2, s)
}

private fun updateAddressInput(
    s: String,
    state: MutableState<String>,
) { setAddressInput(state, s) }

@Composable
fun RingUpdateSettings(
    state: RingR2Transfer.View,
    choose: () -> Unit,
    start: () -> Unit,
    cancel: () -> Unit,
    refresh: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            L10n.ringUpdateSection,
            color = QuanemexColors.textPrimary,
        )
        Text(
            L10n.ringUpdateHint,
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
        )
        val runningVersion = state.runningVersion
        // Each version line is omitted while its value is unknown (null).
        if (runningVersion != null) {
            Text(
                "${L10n.ringUpdateVersion}: $runningVersion",
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
            )
        }
        val imageVersion = state.imageVersion
        if (imageVersion != null) {
            Text(
                "${L10n.ringUpdateTarget}: $imageVersion",
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
            )
        }
        TextButton(
            onClick = choose,
            enabled = state.canSelect,
            content = { Text(L10n.ringUpdateChoose, color = QuanemexColors.accent) },
        )
        // Status line: file loading, else the failure reason, else the current phase.
        val message =
            if (state.loadingFile) {
                L10n.ringUpdateLoading
            } else {
                // A failure reason takes priority over the phase. Locale.ROOT keeps the lowercased
                // phase name the same on every device locale, so "UPLOADING" becomes "uploading"
                // even where the default locale's case rules differ.
                state.reason?.let { L10n.ringUpdateReason(it) }
                    ?: L10n.ringUpdatePhase(state.phase.name.lowercase(Locale.ROOT))
            }
        Text(
            message,
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
        )
        if (!state.connected) {
            Text(
                L10n.ringUpdateOffline,
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
            )
        }
        // The percentage shows only while erasing, uploading or verifying, and only when total is
        // positive, so the division below never divides by zero.
        if (
            state.phase in
                setOf(
                    RingR2Transfer.Phase.ERASING,
                    RingR2Transfer.Phase.UPLOADING,
                    RingR2Transfer.Phase.VERIFYING,
                ) &&
                state.total > 0
        ) {
            // Multiplying before dividing keeps whole-number math from truncating to 0: progress
            // 37 of total 150 gives 3700 / 150 = 24%.
            Text(
                "${state.progress * 100 / state.total}%",
                color = QuanemexColors.textSecondary,
            )
        }
        TextButton(
            onClick = start,
            enabled = state.canStart,
            content = { Text(L10n.ringUpdateStart, color = QuanemexColors.accent) },
        )
        // Cancel appears only when the transfer allows it, and stays disabled while the ring is
        // disconnected.
        if (state.canCancel) {
            TextButton(
                onClick = cancel,
                enabled = state.connected,
                content = { Text(L10n.ringUpdateCancel, color = QuanemexColors.accent) },
            )
        }
        // Refresh needs a live connection, so it is disabled while offline.
        TextButton(
            onClick = refresh,
            enabled = state.connected,
            content = { Text(L10n.ringUpdateRefresh, color = QuanemexColors.accent) },
        )
    }
}
