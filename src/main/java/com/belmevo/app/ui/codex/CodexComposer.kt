/*
 * Draws the bottom composer of a Codex session as one column, reading the staged quote and draft
 * restores from the view model and sending each action back to it. The draft text lives in local
 * state keyed on the session id, or on the resume id when the current id is blank. Switching
 * sessions therefore starts with an empty field. Banners, the work row and the switcher row each
 * depend on the parameters passed in. The send button decides when tapped whether to steer the
 * running turn or send normally.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.ring.RingDraftEffect
import com.belmevo.app.ring.RingDraftMenuItem
import com.belmevo.app.ring.ringDraftAvailable
import com.belmevo.app.ui.cc.AgentQuoteChip
import com.belmevo.app.ui.components.EngineModelState
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * The floating composer of a Codex session: pending requests, sync and notice banners, the turn's
 * work row with stop and continue, the thread goal, the staged quote and the text field that
 * sends a message, steers the live turn, or queues behind it.
 */
@Composable
internal fun CodexComposer(
    viewModel: CodexSessionViewModel,
    workStatus: CodexTurnWorkStatus,
    cwd: String,
    locating: Boolean,
    scrollRequest: Int,
    onScrollRequest: () -> Unit,
    newSessionLabel: String,
    onNewSession: (() -> Unit)?,
    switcherTitle: String,
    onSwitcher: (() -> Unit)?,
    controls: CodexControlState,
    observation: CodexObservationLifecycle,
    questionDrafts: Map<String, CodexQuestionDraft>,
    pendingTermPrompt: CCFrame.TermPrompt?,
    activeAsk: CCAskRequest?,
    blocks: List<CodexBlock>,
    attaching: Boolean,
    syncState: CodexSyncState,
    accountAdmissionNotice: String?,
    transientError: String?,
    goalNoticeActive: Boolean,
    onEditGoal: (CodexGoalEditDraft) -> Unit,
    currentSessionId: String,
    resumeSessionId: String?,
    engineModels: EngineModelState,
    modelSettings: CodexSettingsState,
    interruptPending: Boolean,
    turnWasInterrupted: Boolean,
    canSteerLive: Boolean,
    onModelKebabClick: () -> Unit,
) {
    // The key is the current session id, or the resume id when that is blank. A new key discards
    // the old draft, so moving from one session to another empties the field.
    var draft by remember(currentSessionId.ifBlank { resumeSessionId }) { mutableStateOf("") }
    // A send the view model could not take yet comes back into the field.
    LaunchedEffect(viewModel, currentSessionId.ifBlank { resumeSessionId }) { viewModel.draftRestores.collect { draft = it } }
    // Collected as Compose state, so staging or dismissing a quote recomposes the chip below.
    val quotedText by viewModel.quotedText.collectAsState()
    // Uses the same fallback id as the draft key, but orEmpty turns a null resume id into a string
    // for the ring lookup.
    val ringTarget = viewModel.ringConversation(currentSessionId.ifBlank { resumeSessionId.orEmpty() })
    // Passes lambdas that read and replace the draft, so the ring effect works on the live field
    // text rather than a captured copy.
    RingDraftEffect(ringTarget, draft, true, { draft }, { draft = it })
    var plusMenu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
        // Each input is wrapped in rememberUpdatedState, so the panel reads the latest value
        // through a State object instead of a captured parameter.
        codexSessionRequestPanel(
            rememberUpdatedState(controls),
            viewModel,
            rememberUpdatedState(observation),
            rememberUpdatedState(questionDrafts),
            rememberUpdatedState(pendingTermPrompt),
            rememberUpdatedState(activeAsk),
        )
        // The interrupted banner takes priority. The syncing banner is checked only when it is
        // absent, and it also needs no blocks and no attach in progress.
        if (codexShowsInterruptedBanner(syncState)) {
            CodexBannerRow(L10n.agentLiveSyncInterrupted, QuanemexColors.textSecondary, null, L10n.retry, viewModel::retryLiveSync)
        } else if (blocks.isEmpty() && !attaching && codexShowsSyncBanner(syncState, workStatus.visible)) {
            CodexBannerRow(L10n.codexSyncing, QuanemexColors.textTertiary)
        }
        // A null or blank transient error shows no row.
        transientError?.takeIf { it.isNotBlank() }?.let { CodexBannerRow(it, QuanemexColors.textSecondary) }
        modelSettings.message?.let { CodexBannerRow(it, QuanemexColors.textSecondary) }
        // The row shows while a turn works or after an interrupt. When both hold, the live title
        // wins over the interrupted label.
        if (workStatus.visible || turnWasInterrupted) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (workStatus.visible) workStatus.title else L10n.codexInterrupted,
                    Modifier.weight(1f),
                    color = QuanemexColors.textSecondary,
                    fontSize = 13.sp,
                )
                // Stop needs a visible turn that the observation allows to be interrupted. It is
                // disabled while an interrupt is pending, so repeated taps cannot fire while one
                // is outstanding.
                if (workStatus.visible && observation.canInterruptCurrentTurn) {
                    TextButton(viewModel::interruptTurn, enabled = !interruptPending) {
                        Text(if (interruptPending) L10n.codexStopRequesting else L10n.codexStopCurrentTurn)
                    }
                } else if (turnWasInterrupted) {
                    // Continue is in the else branch, so it never shows together with Stop.
                    TextButton(viewModel::continueAfterInterrupt) { Text(if (L10n.isZh) "继续" else "Continue") }
                }
            }
        }
        CodexThreadGoalBar(viewModel.threadGoal, onEditGoal)
        quotedText?.let { quote ->
            AgentQuoteChip(quote, QuanemexColors.accent, QuanemexColors.textTertiary, viewModel::dismissQuote)
        }
        // The way out of the open session: the session switcher, titled with this session, and a new session.
        if (onSwitcher != null || onNewSession != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                onSwitcher?.let {
                    // With fill = false, a short title takes only its own width. A long title is
                    // cut to one ellipsized line.
                    TextButton(it, Modifier.weight(1f, fill = false)) {
                        Text(switcherTitle.ifBlank { L10n.codexSwitchSessionTitle }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The spacer takes the remaining width, pushing the new-session button to the end
                // of the row.
                Spacer(Modifier.weight(1f))
                onNewSession?.let { TextButton(it) { Text(newSessionLabel, maxLines = 1) } }
            }
        }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The plus menu offers this session for ring voice drafts.
            if (ringDraftAvailable(ringTarget)) Box {
                // Opens the menu. Dismissing it or picking the ring item sets the flag back to
                // false.
                TextButton({ plusMenu = true }) { Text("+", fontSize = 18.sp) }
                DropdownMenu(expanded = plusMenu, onDismissRequest = { plusMenu = false }) { RingDraftMenuItem(ringTarget, { plusMenu = false }) }
            }
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(L10n.codexComposePlaceholder) },
                maxLines = 6,
            )
            Column {
                TextButton(onModelKebabClick) {
                    // Shows the selected model name, or the section title when the settings or the
                    // selection are null.
                    Text(modelSettings.settings?.selection?.model ?: L10n.codexModelSectionTitle, fontSize = 12.sp, maxLines = 1)
                }
                // While a turn runs, a message steers it when the bridge allows steering and is
                // queued behind it otherwise.
                val steering = workStatus.visible && canSteerLive
                // The draft is copied and cleared before the call, so the field empties at once
                // even if the send comes back later through draftRestores. The button is enabled
                // only for non-blank text when the model settings do not block sending.
                TextButton(
                    onClick = {
                        val text = draft
                        draft = ""
                        if (steering) viewModel.steerLive(text) else viewModel.send(text)
                        onScrollRequest()
                    },
                    enabled = draft.isNotBlank() && !modelSettings.blocksSend,
                ) { Text(if (steering) L10n.codexSteerLive else L10n.codexSend) }
            }
        }
    }
}
