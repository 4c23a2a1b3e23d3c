/*
 * Shows a rename dialog for an agent session that moves from editing to saving, then either closes
 * or switches to a failure view. The typed text is normalized on every recomposition, and the
 * confirm button hands the normalized title to the injected rename function in a coroutine.
 * Success calls onDismiss; failure replaces the form with a message and a single closing button.
 * While a call is pending, both buttons and outside dismissal are disabled.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.normalizeAgentSessionTitle
import com.belmevo.app.util.L10n
import kotlinx.coroutines.launch

// Shared rename dialog.  The caller injects the concrete engine rename
// function, so the visible rename behavior stays the same for every engine.
@Composable
fun AgentSessionRenameDialog(
    engine: AgentSessionRenameEngine,
    session: CCSession,
    onDismiss: () -> Unit,
    rename: suspend (CCSession, String) -> Result<CCSession>,
) {
    // This scope is cancelled once the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Codex sessions are prefilled with their persisted sidebar title.
    var title by remember(session.key, session.displayName) {
        // The field refills only when session.key or displayName changes, which discards any edit
        // in progress.
        mutableStateOf(if (engine == AgentSessionRenameEngine.Codex) session.codexSidebarTitle else session.displayName)
    }
    // Saving has no remember key, so it survives a change of session.
    var saving by remember { mutableStateOf(false) }
    // Nothing resets this to null, so once a failure is shown the dialog stays in its failure view
    // until it closes.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Trim and whitespace collapse go only through the shared normalizer;
    // a title it rejects leaves nothing to submit.
    val submittedTitle = runCatching { normalizeAgentSessionTitle(title) }.getOrNull()
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            val canSubmit = errorMessage != null || submittedTitle != null
            TextButton(
                enabled = !saving && canSubmit,
                onClick = {
                    if (errorMessage != null) onDismiss() else if (submittedTitle != null) {
                        // Setting this before launching locks the field, both buttons and outside
                        // dismissal at once, which blocks a second submission.
                        saving = true
                        // Await the result inside the dialog so a rejected or
                        // unacknowledged rename stays visible here.
                        scope.launch {
                            // This sends the title normalized at click time; the field cannot
                            // change it while saving.
                            rename(session, submittedTitle)
                                .onSuccess {
                                    saving = false
                                    onDismiss()
                                }
                                .onFailure { error ->
                                    saving = false
                                    // Only a failure whose message is exactly
                                    // session_title_invalid counts as a bad name; any other error,
                                    // including one with a null message, is shown as an
                                    // unacknowledged rename.
                                    errorMessage =
                                        if (error.message == "session_title_invalid")
                                            L10n.sessionNameInvalid
                                        else L10n.sessionRenameNoAck
                                }
                        }
                    }
                },
            ) {
                // The failure view takes priority (OK), then a pending call (loading), otherwise
                // save.
                Text(if (errorMessage != null) L10n.ok else if (saving) L10n.ccLoading else L10n.codexSave)
            }
        },
        dismissButton = {
            if (errorMessage == null) {
                // This button is hidden in the failure view, where the confirm button alone closes
                // the dialog.
                TextButton(enabled = !saving, onClick = onDismiss) { Text(L10n.cancel) }
            }
        },
        title = { Text(if (errorMessage == null) L10n.sessionRename else L10n.sessionRenameFailed) },
        text = {
            if (errorMessage != null) Text(errorMessage.orEmpty())
            else Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text(L10n.sessionRename) },
                    singleLine = true,
                    enabled = !saving,
                )
                Text(L10n.sessionRenameSyncHint)
            }
        }
    )
}
