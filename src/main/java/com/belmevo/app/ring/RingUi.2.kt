package com.belmevo.app.ring

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun retrieveOffline(model: RingViewModel, offline: RingManager.Offline) {
    model.retrieve(offline)
}

private fun discardOffline(model: RingViewModel, offline: RingManager.Offline) {
    model.discard(offline)
}

private fun selectOfflineForDelete(
    offline: RingManager.Offline,
    pendingDelete: androidx.compose.runtime.MutableState<RingManager.Offline?>,
) {
    // Only records the selection; nothing is deleted here.
    pendingDelete.value = offline
}

private fun toggleOfflineExpanded(expanded: androidx.compose.runtime.MutableState<Boolean>) {
    expanded.value = !expanded.value
}

private fun copyDraftText(manager: ClipboardManager, draft: RingVoiceDraft) {
    manager.setText(AnnotatedString(draft.text))
}

private fun cancelOfflineDraft(model: RingViewModel, offline: RingManager.Offline) {
    // Does nothing when the entry has no claim.
    offline.claim?.let(model::cancel)
}

private fun retryLostRing(model: RingViewModel) {
    model.retryLost()
}

/**
 * Body of the offline-recordings card: the expandable list of offline entries with their
 * actions and drafts, the last error, and the count of lost recordings with a retry action.
 */
@Composable
private fun RingOfflineEntryContent(
    expanded: MutableState<Boolean>,
    offlines: State<List<RingManager.Offline>>,
    model: RingViewModel,
    pendingDelete: MutableState<RingManager.Offline?>,
    link: State<RingManager.Link>,
    clipboard: ClipboardManager,
    error: State<String?>,
    lost: State<Int>,
) {
    Column(Modifier.padding(12.dp)) {
        // With no entries the header is not drawn, so the list cannot be toggled.
        if (offlines.value.isNotEmpty()) {
            Text(
                L10n.ringOfflineEntry(offlines.value.size),
                modifier = Modifier.fillMaxWidth().clickable { toggleOfflineExpanded(expanded) },
                color = QuanemexColors.textPrimary,
                fontSize = 15.sp,
            )
            if (expanded.value) {
                for (offline in offlines.value) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Start time (seconds since epoch) or a dash, then the duration rounded up to seconds.
                        val start = if (offline.startUnix > 0L) {
                            // A new formatter is built for each row in the device's default
                            // locale.
                            SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(offline.startUnix * 1000L))
                        } else {
                            "\u2014"
                        }
                        // Integer division after adding 999 rounds up, so 1 ms shows as 1s, 1000
                        // ms as 1s, 1001 ms as 2s, and 0 ms stays 0s.
                        Text(
                            "$start \u00b7 ${(offline.durationMs + 999L) / 1000L}s",
                            modifier = Modifier.weight(1f),
                            color = QuanemexColors.textSecondary,
                            fontSize = 14.sp,
                        )
                        // Order matters: an incomplete delete hides every other action, and a
                        // pending retrieval takes precedence over any draft state.
                        if (offline.deleting) {
                            Text(
                                L10n.ringDeleteIncomplete,
                                modifier = Modifier.weight(1f),
                                color = QuanemexColors.error,
                                fontSize = 13.sp,
                            )
                        } else if (offline.requiresRetrieval) {
                            // Retrieval can be started only while the link is READY; otherwise the
                            // button stays visible but disabled.
                            TextButton(
                                onClick = { retrieveOffline(model, offline) },
                                enabled = link.value == RingManager.Link.READY,
                            ) { offlineRetryLabel() }
                        } else if (offline.draft != null && offline.draft?.phase != "failed") {
                            // A draft that is still in progress offers no action here.
                        } else {
                            // Discard appears when there is no draft or the draft has failed.
                            TextButton(onClick = { discardOffline(model, offline) }) { offlineDiscardLabel() }
                        }
                        // Selecting for deletion is offered in every state, including while a
                        // delete is incomplete.
                        TextButton(onClick = { selectOfflineForDelete(offline, pendingDelete) }) { offlineSelectLabel() }
                    }
                    // Any phase other than the four listed, "failed" included, shows the failed
                    // label.
                    offline.draft?.let { draft ->
                        Text(
                            when (draft.phase) {
                                "placed" -> L10n.ringDraftPlaced
                                "placing" -> L10n.ringDraftRecovery
                                "transcribing" -> L10n.ringDraftTranscribing
                                "ready" -> L10n.ringDraftReady
                                else -> L10n.ringDraftFailed
                            },
                            color = QuanemexColors.textSecondary,
                            fontSize = 13.sp,
                        )
                        // Copy and cancel are offered only when the draft has text.
                        if (draft.text.isNotEmpty()) {
                            Text(draft.text, color = QuanemexColors.textPrimary, fontSize = 14.sp)
                            Row {
                                TextButton(onClick = { copyDraftText(clipboard, draft) }) { offlineCopyLabel() }
                                // Cancel is offered only while the draft is "placed" or "placing".
                                if (setOf("placed", "placing").contains(draft.phase)) {
                                    TextButton(onClick = { cancelOfflineDraft(model, offline) }) { offlineCancelLabel() }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The error and the lost count are shown even when there are no offline entries.
        error.value?.let {
            Text(it, color = QuanemexColors.error, fontSize = 13.sp)
        }
        if (lost.value > 0) {
            Row(
                Modifier.fillMaxWidth().padding(top = if (offlines.value.isEmpty()) 0.dp else 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    L10n.ringLost(lost.value),
                    modifier = Modifier.weight(1f),
                    color = QuanemexColors.textSecondary,
                    fontSize = 13.sp,
                )
                TextButton(onClick = { retryLostRing(model) }) { offlineLostRetryLabel() }
            }
        }
    }
}

@Composable
private fun offlineRetryLabel() = Text(L10n.ringRetrieve)

@Composable
private fun offlineDiscardLabel() = Text(
    L10n.ringDiscard,
    color = QuanemexColors.error,
)

@Composable
private fun offlineSelectLabel() = Text(L10n.ringDeleteSelect)

@Composable
private fun offlineCopyLabel() = Text(L10n.ringCopyRetry)

@Composable
private fun offlineCancelLabel() = Text(L10n.ringCancelDraft)

@Composable
private fun offlineLostRetryLabel() = Text(L10n.ringLostRetry)
