package com.belmevo.app.ui.cc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
internal fun ClaudeCodeScreenContent(
    model: ClaudeCodeViewModel,
    onBack: () -> Unit,
    selectedSession: MutableState<CCSession?>,
    showSidebar: State<Boolean>,
    sessions: State<List<CCSession>>,
    pickerOpen: MutableState<Boolean>,
    pendingFlag: State<Boolean?>,
    selecting: State<Boolean>,
    transcriptSession: MutableState<CCSession?>,
    titleText: MutableState<String>,
    keyCwd: MutableState<Pair<String, String>>,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Top bar ──────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selectedSession.value != null) {
                // Clearing the selection returns the body to SessionList.
                IconButton(onClick = { selectedSession.value = null }) {
                    Text("<", color = QuanemexColors.textPrimary, fontSize = 16.sp)
                }
            }
            val title = selectedSession.value?.displayName ?: L10n.ccTitle
            // The 4dp start inset applies only when no back button precedes the title.
            Text(
                title,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = if (selectedSession.value == null) 4.dp else 0.dp),
                color = QuanemexColors.textPrimary,
                fontSize = 17.sp,
                maxLines = 1,
            )
            // The picker button appears only on the list view, with the sidebar shown and at least
            // one session.
            if (selectedSession.value == null && showSidebar.value && sessions.value.isNotEmpty()) {
                IconButton(onClick = { pickerOpen.value = true }) {
                    Text("◉", color = QuanemexColors.textPrimary, fontSize = 14.sp)
                }
            }
            IconButton(onClick = onBack) {
                Text("×", color = QuanemexColors.textSecondary, fontSize = 16.sp)
            }
        }
        // ── Body ─────────────────────────────────────────────────────────
        val sel = selectedSession.value
        if (sel == null) {
            // hasPendingNotice is true for any non-null pendingFlag, including false.
            SessionList(
                list = sessions.value,
                showSidebar = showSidebar.value,
                hasPendingNotice = pendingFlag.value != null,
                selecting = selecting.value,
                onIdleTap = { s ->
                    transcriptSession.value = s
                },
                onSelect = { s ->
                    if (s.status == "idle") {
                        // Idle sessions do not open the transcript pane here; only the title and
                        // the key/cwd pair are set for whatever observes them.
                        titleText.value = s.displayName
                        keyCwd.value = s.key to s.cwd
                    } else {
                        // Any other status switches the body to TranscriptPane and starts loading
                        // that session's transcript by key.
                        selectedSession.value = s
                        model.loadTranscript(s.key)
                    }
                },
            )
        } else {
            TranscriptPane(model)
        }
    }

    // ── Internal pickers / sheets ────────────────────────────────────
    if (pickerOpen.value) {
        // On pick, the sheet closes and the literal key "new" is paired with the chosen cwd, so
        // new sessions are told apart by key.
        NewSessionFolderPickerSheet(
            onDismiss = { pickerOpen.value = false },
            onPick = { cwd ->
                pickerOpen.value = false
                titleText.value = L10n.ccNewSession
                keyCwd.value = "new" to cwd
            },
        )
    }
    // Read into a local so the null check smart-casts; closing the sheet sets the state back to
    // null.
    val transcriptTarget = transcriptSession.value
    if (transcriptTarget != null) {
        SessionTranscriptSheet(
            session = transcriptTarget,
            onClose = { transcriptSession.value = null },
        )
    }
}
