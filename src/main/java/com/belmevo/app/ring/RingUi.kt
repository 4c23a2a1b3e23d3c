package com.belmevo.app.ring

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
fun RingOfflineEntry(model: RingViewModel = hiltViewModel()) {
    val offlineState = model.ring.offline.collectAsState()
    val lostCountState = model.ring.lostCount.collectAsState()
    val linkStateState = model.ring.linkState.collectAsState()
    val draftErrorState = model.ring.draftError.collectAsState()
    val accountState = model.account.collectAsState()
    val clipboardManager = LocalClipboardManager.current

    // Both states are reset when the account changes
    val accountIdentity = accountName(accountState)
    val showOfflinePageState = remember(accountIdentity) { mutableStateOf(false) }
    val selectedOfflineState = remember(accountIdentity) {
        mutableStateOf<RingManager.Offline?>(null)
    }
    val items = offlineItems(offlineState)
    // Nothing is drawn when there are no offline items and the lost count is zero; the
    // account-keyed state above is still created first.
    if (items.isEmpty() && lostCount(lostCountState) == 0) return

    val selectedOffline = selectedOffline(selectedOfflineState)
    if (selectedOffline != null) {
        // Keyed only on the state holder, so the same callback is reused across recompositions.
        val onDismiss = remember(selectedOfflineState) {
            { setSelectedOffline(selectedOfflineState, null); Unit }
        }
        // Keyed on the selected item so a new selection rebuilds the callback with that item's id.
        val onConfirm = remember(selectedOfflineState, selectedOffline, model, accountState, offlineState) {
            {
                // Cleared first so the dialog closes whether or not anything is deleted.
                setSelectedOffline(selectedOfflineState, null)
                // The dialog can stay open while the account or the offline list changes, so
                // deletion runs only if the account still matches and the item is still listed.
                // Otherwise confirming just closes the dialog.
                if (model.account.value == accountName(accountState) &&
                    offlineItems(offlineState).any { item -> item.id == selectedOffline.id }
                ) {
                    model.ring.deleteOffline(selectedOffline.id)
                }
                Unit
            }
        }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onConfirm) {} },
            dismissButton = { TextButton(onClick = onDismiss) {} },
            title = {},
            text = {
                Text(
                    text = if (selectedOffline.protocolVersion == 3) L10n.ringDeleteDraftMessage else L10n.ringDeleteMessage
                )
            },
        )
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = QuanemexColors.surface,
    ) {
        ringOfflineEntryContent(
            showOfflinePageState = showOfflinePageState,
            offlineState = offlineState,
            model = model,
            selectedOfflineState = selectedOfflineState,
            linkStateState = linkStateState,
            clipboardManager = clipboardManager,
            draftErrorState = draftErrorState,
            lostCountState = lostCountState,
        )
    }
}

private fun isDialogShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowOfflinePage(
    state: MutableState<Boolean>,
    shown: Boolean,
) {
    state.value = shown
}

private fun selectedOffline(state: MutableState<RingManager.Offline?>): RingManager.Offline? {
    return state.value
}
