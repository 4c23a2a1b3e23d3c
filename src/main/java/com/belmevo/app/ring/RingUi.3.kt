package com.belmevo.app.ring

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
private fun RingOfflineEntry(
    model: RingViewModel,
    offlines: List<RingManager.Offline>,
    draftOf: (RingManager.Offline) -> RingVoiceDraft?,
    lossPending: Boolean,
) {
    // Both states survive recomposition. The list starts collapsed and nothing is selected.
    var expanded by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<RingManager.Offline?>(null) }
    val clipboard = LocalClipboardManager.current
    Column {
        TextButton(onClick = { expanded = !expanded }) {
            Text(text = if (expanded) L10n.importCollapse else L10n.importExpand)
        }
        if (expanded) {
            offlines.forEach { offline ->
                Column {
                    Row {
                        // Each action receives only the entry's id, not the entry itself.
                        TextButton(onClick = { model.ring.retrieveOffline(offline.id) }) {
                            Text(text = L10n.ringRetrieve)
                        }
                        // Both captions trigger the same sendOffline call. Only the label depends
                        // on the protocol version.
                        TextButton(onClick = { model.ring.sendOffline(offline.id) }) {
                            // Protocol 3 recordings are transcribed as drafts instead of sent directly
                            Text(
                                text = if (offline.protocolVersion == 3) L10n.ringTranscribeDraft else L10n.ringSend,
                                color = QuanemexColors.accent,
                            )
                        }
                        TextButton(onClick = { selected = offline }) {
                            Text(text = L10n.ringDetails)
                        }
                    }
                    // draftOf runs for every entry on each recomposition. A null result hides the
                    // copy and recover row for that entry.
                    val draft = draftOf(offline)
                    if (draft != null) {
                        Row {
                            // The draft text is copied as an AnnotatedString without styling.
                            TextButton(onClick = { clipboard.setText(AnnotatedString(draft.text)) }) {
                                Text(text = L10n.copy)
                            }
                            TextButton(onClick = { model.ring.recoverDraft(offline.id) }) {
                                Text(text = L10n.ringRecoverEncryptedAudio)
                            }
                        }
                    }
                }
            }
        }
        // This button appears whenever lossPending is true, even while the list is collapsed.
        if (lossPending) {
            TextButton(onClick = { model.ring.acknowledgeLoss() }) {
                Text(text = L10n.ringAcknowledgeLoss)
            }
        }
    }
}
