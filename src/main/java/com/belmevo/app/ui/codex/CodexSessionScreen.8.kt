package com.belmevo.app.ui.codex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/** Centered, full-width status line for the older-page slot; tapping it calls [onRetry]. */
@Composable
private fun CodexOlderPageSlot(
    text: String,
    onRetry: () -> Unit,
) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onRetry)
            .padding(vertical = 10.dp),
        color = QuanemexColors.textTertiary,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

/** Notice shown when a session is opened externally; only the terminal target has one. */
fun codexExternalOpenNotice(openIn: String?): String? {
    val terminalNotice = L10n.codexExternalOpenNoticeTerminal
    // Null and every other target give no notice.
    return if (openIn == "terminal") terminalNotice else null
}

/**
 * Only the literal "new" starts a session; an empty id still counts as a local draft elsewhere but
 * does not trigger a start.
 */
fun shouldStartNewCodexSession(sessionId: String): Boolean = sessionId == "new"

fun shouldShowNewSessionDraftCard(sessionId: String, blocksEmpty: Boolean): Boolean =
    (sessionId == "new" || sessionId.isEmpty()) && blocksEmpty

/** A session id of "new" or an empty id marks a local draft that has no server session yet. */
fun isLocalNewSessionDraft(sessionId: String): Boolean =
    sessionId == "new" || sessionId.isEmpty()

/** Ids of the pending attempts flagged as failed, only while the session is still a local draft. */
fun failedNewSessionDraftAttemptIds(
    sessionId: String,
    pending: List<Pair<String, Boolean>>,
): List<String> {
    // Once the session has a server id, failed flags are ignored and nothing is reported.
    if (!isLocalNewSessionDraft(sessionId)) return emptyList()
    // Keeps the input order and drops attempts whose flag is false.
    return pending.mapNotNull { (id, failed) -> id.takeIf { failed } }
}

/**
 * A null adoption never matches, because the non-null token cannot equal null; token and cwd must
 * both match.
 */
fun codexDraftAdoptionMatches(
    token: String,
    cwd: String,
    adoption: AgentDisplayMode.CodexDraftAdoption?,
): Boolean = adoption?.token == token && adoption?.cwd == cwd

/**
 * Dialog for editing a queued user message. Pre-fills the original text
 * with the cursor at its end; the caller decides what to do with the result.
 */
@Composable
private fun CodexEditQueuedDialog(
    original: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on nothing, so a later change to original does not reset text the user has edited.
    var draft by remember { mutableStateOf(TextFieldValue(text = original, selection = TextRange(original.length))) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(draft.text) }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("编辑队列消息") },
        text = {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.fillMaxWidth(),
            )
        },
    )
}
