/*
 * Builds the chat composer in Compose, in two forms: a full bar with a subscription banner,
 * toolbar pills, agent rail, session card and voice controls, and a plain bar with a plus menu,
 * text field, send or mic button and a live voice panel. Both keep a local TextFieldValue, report
 * each edit to the parent through onTextChange, and rebuild the field with the cursor at the end
 * when the parent's text changes. Voice capture goes through AgentComposeVoiceViewModel under a
 * StreamingVoiceOwner: pointerInputStreamingMic starts a session on press and reports TAP, CANCEL
 * or HOLD, which the bar turns into cancel or stop calls. Each form cancels its owner's capture
 * when the lifecycle stops or when it leaves composition. The model pill picks a provider logo or
 * a letter badge from the model id and label.
 */
package com.belmevo.app.ui.chat

import android.Manifest
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belmevo.app.R
import com.belmevo.app.ring.RingConversation
import com.belmevo.app.ring.RingDraftEffect
import com.belmevo.app.ring.RingDraftMenuItem
import com.belmevo.app.ring.ringDraftAvailable
import com.belmevo.app.ui.cc.AgentComposeVoiceViewModel
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexTheme
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.Haptics
import com.belmevo.app.util.L10n
import com.belmevo.app.ui.voice.rememberPermissionRequest
import com.belmevo.app.voice.ComposerVoicePolishCapsule
import com.belmevo.app.voice.LiveVoiceCompletionEffect
import com.belmevo.app.voice.LiveVoiceComposerPolicy
import com.belmevo.app.voice.LiveVoiceIndicator
import com.belmevo.app.voice.StreamingVoiceGesture
import com.belmevo.app.voice.StreamingVoiceOwner
import com.belmevo.app.voice.StreamingVoicePhase
import com.belmevo.app.voice.holdToTalkBarLabel
import com.belmevo.app.voice.pointerInputStreamingMic

/**
 * Full composer. The parent owns text and the local field copies it. voiceScopeKey defaults to
 * sessionKey, so each session gets its own voice owner unless the caller shares one. When
 * isReadOnly is true, only the subscription banner is drawn. Otherwise attachments, quote,
 * shortcut row, session card, voice indicator, polish capsule and input row stack from top to
 * bottom.
 */
@Composable
fun ChatInputBar(
    isProcessing: Boolean,
    isReadOnly: Boolean,
    text: String,
    onTextChange: (String) -> Unit,
    onSend: (String) -> Unit,
    onVoiceSend: (String) -> Boolean = { false },
    sessionKey: String,
    voiceScopeKey: String = sessionKey,
    ringTarget: RingConversation? = null,
    sessionTitle: String = sessionKey,
    agentLabel: String,
    modelPill: ModelPillSpec?,
    onAgentPill: () -> Unit = {},
    onSessionCard: () -> Unit = onAgentPill,
    onModelPill: () -> Unit,
    onCommandsPill: () -> Unit,
    onNewSession: () -> Unit = {},
    isFastClaw: Boolean = false,
    composerPlaceholder: String = L10n.messagePlaceholder,
    macAgentTiles: List<PreferredMacAgentSnapshot> = emptyList(),
    preferredMacAgentIds: List<PreferredMacAgentId> = emptyList(),
    onToggleMacAgent: (PreferredMacAgentId) -> Unit = {},
    agentDisplayControl: AgentDisplayStore? = null,
    agentUsageDescription: (PreferredMacAgentId) -> String = { "" },
    onBindMacAgent: () -> Unit = {},
    railPhase: AgentRailComputerPhase = AgentRailComputerPhase.Pending,
    railComputers: List<Pair<String, String>> = emptyList(),
    railComputerName: String? = null,
    additionalRailComputerIds: List<String> = emptyList(),
    canChooseCloudTargets: Boolean = false,
    onChooseCloudComputer: (String) -> Unit = {},
    onToggleAdditionalComputer: (String) -> Unit = {},
    railRefreshFailed: Boolean = false,
    onChooseRailComputer: (String) -> Unit = {},
    onRetryRailComputer: () -> Unit = {},
    canAddMore: Boolean,
    onAttach: () -> Unit,
    quotedText: String?,
    onDismissQuote: () -> Unit,
    pendingAttachments: List<PendingAttachment>,
    onRemoveAttachment: (String) -> Unit,
    onSubscribe: () -> Unit,
    showSubscriptionOffer: Boolean = false,
    subscriptionStatus: String? = null,
    canManageSubscription: Boolean = false,
    onManageSubscription: () -> Unit = {},
    subscriptionPhase: String = "unknown",
    onRefreshSubscription: () -> Unit = {},
    voiceVm: AgentComposeVoiceViewModel = hiltViewModel(),
) {
    // Depends on both the text and the attachment count, so QuanemexSendPolicy decides whether
    // attachments alone allow sending.
    val canSend = QuanemexSendPolicy.canSend(text, pendingAttachments.size)
    // Used only for the keyboard-tap haptic when the send button is pressed.
    val view = LocalView.current
    // Context of the hosting view, handed to VoiceNoticeCollector when the notice collection
    // starts.
    val context = LocalView.current.context
    // Compose haptics, used for the long-press buzz when a talk press begins.
    val haptic = LocalHapticFeedback.current
    // Hold-to-talk bar replaces the text field while true.
    var voiceMode by remember { mutableStateOf(false) }
    // A new owner is made only when voiceScopeKey changes. The DisposableEffect below is keyed on
    // it, so a key change cancels the previous owner's capture through onDispose.
    val voiceOwner = remember(voiceScopeKey) { StreamingVoiceOwner("chat", voiceScopeKey) }
    // A press without microphone access asks for it; the next press then dictates.
    val microphone = rememberPermissionRequest(Manifest.permission.RECORD_AUDIO)
    // The view model's state is shared, and it may currently belong to another composer's owner.
    val voiceState by voiceVm.state.collectAsState()
    // Null unless this composer owns the session, so another composer's phase, draft and level
    // never reach this bar.
    val ownVoice = voiceState.takeIf { it.owner == voiceOwner }
    // Falls back to IDLE when the session belongs to another owner, which leaves the mic and send
    // controls usable here.
    val voicePhase = ownVoice?.phase ?: StreamingVoicePhase.IDLE
    val liveDraft = ownVoice?.liveDraft

    // A tap switches to the hold-to-talk bar, a slide-up cancel drops the session, and a hold
    // stops it; the session was started with sendOnRelease, so its completion is sent.
    fun finishVoice(gesture: StreamingVoiceGesture) {
        when (gesture) {
            StreamingVoiceGesture.TAP -> {
                // The short press may already have started a session; cancelling it first keeps
                // that fragment from being sent before the hold bar appears.
                voiceVm.cancel(voiceOwner)
                voiceMode = true
            }
            StreamingVoiceGesture.CANCEL -> voiceVm.cancel(voiceOwner)
            StreamingVoiceGesture.HOLD -> voiceVm.stop(voiceOwner)
        }
    }

    // Mirror the streaming draft into the parent text while this composer owns the voice session.
    LaunchedEffect(liveDraft) {
        // Restarts each time liveDraft changes. The equality check skips redundant parent updates;
        // the parent's new text then rebuilds the field below with the cursor at the end.
        ownVoice?.liveDraft?.let { draft ->
            if (draft != text) {
                onTextChange(draft)
            }
        }
    }
    // Receives completions for this owner, together with onVoiceSend. Its trailing lambda leaves
    // the hold-to-talk bar and puts the returned draft into the parent text.
    LiveVoiceCompletionEffect(voiceOwner, voiceVm.completions, onVoiceSend) { draft ->
        voiceMode = false
        onTextChange(draft)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // ON_STOP cancels any capture. onDispose also cancels, both when the bar leaves composition
    // and when either key changes, so a capture does not outlive its owner.
    DisposableEffect(voiceOwner, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                voiceVm.cancel(voiceOwner)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            voiceVm.cancel(voiceOwner)
        }
    }
    // Keyed on Unit, so the collection starts once with the first composition's context and ends
    // only when the bar leaves composition.
    LaunchedEffect(Unit) {
        voiceVm.notices.collect(VoiceNoticeCollector(context))
    }
    // Remembered with no key. The first value has its selection at the start, and later edits come
    // from onValueChange.
    var field by remember { mutableStateOf(TextFieldValue(text)) }
    // Runs during composition. When the parent's text differs from the field, for example after a
    // voice draft or after the parent clears "hi" to "", the field is replaced with the cursor at
    // the end and any IME composition is dropped.
    if (field.text != text) {
        field = TextFieldValue(text, TextRange(text.length))
    }
    // The local value is set before the parent is told, so on recomposition field.text equals
    // text, the rebuild above is skipped, and selection and composition survive.
    fun onValueChange(value: TextFieldValue) {
        field = value
        onTextChange(value.text)
    }

    val fieldText = field.text
    // True only when no IME composition is in progress and no voice session of this owner is
    // active, so ring drafting does not interrupt typing or dictation.
    val draftIdle = field.composition == null && voicePhase == StreamingVoicePhase.IDLE
    // Given the current text, the idle flag, a getter that reads the latest field at call time,
    // and a setter that replaces the field with the cursor at the end and also reports the new
    // text to the parent.
    RingDraftEffect(
        ringTarget,
        fieldText,
        draftIdle,
        { field.text },
        { draft ->
            field = TextFieldValue(draft, TextRange(draft.length))
            onTextChange(draft)
        },
    )
    var showRingMenu by remember { mutableStateOf(false) }
    // Decides what "+" does: it opens the menu when ring drafting is available, and otherwise
    // calls onAttach directly.
    val ringAvailable = ringDraftAvailable(ringTarget)
    // Set by the text field's focus callback. It drives the inset animation and is passed to the
    // shortcut-row policy and the rail.
    var inputFocused by remember { mutableStateOf(false) }
    // Animates between 28.dp unfocused and 16.dp focused, so the input box widens when it gains
    // focus.
    val composerInset by animateDpAsState(
        if (inputFocused) 16.dp else 28.dp,
        label = "chatComposerInset",
    )

    Box(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().background(Color.Transparent)) {
            // Read-only mode draws only the banner: no field, attachments, quote or voice
            // controls.
            if (isReadOnly) {
                ReadOnlySubscriptionBanner(
                    showSubscriptionOffer = showSubscriptionOffer,
                    subscriptionStatus = subscriptionStatus,
                    canManageSubscription = canManageSubscription,
                    subscriptionPhase = subscriptionPhase,
                    onSubscribe = onSubscribe,
                    onManageSubscription = onManageSubscription,
                    onRefreshSubscription = onRefreshSubscription,
                )
            } else {
                // The strip appears only while something is pending; removals report the
                // attachment's string key.
                if (pendingAttachments.isNotEmpty()) {
                    AttachmentStrip(pendingAttachments, onRemoveAttachment)
                }

                // A null quote hides the bar; dismissal is left to the parent through
                // onDismissQuote.
                if (quotedText != null) {
                    QuotePreviewBar(quotedText, onDismissQuote)
                }

                // Whether the row shows at all comes from PreferredMacAgentRailPolicy, given the
                // focus state and FastClaw mode.
                if (
                    (!isReadOnly || isFastClaw) &&
                    PreferredMacAgentRailPolicy.shortcutRowVisible(inputFocused, isFastClaw)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(top = 8.dp)
                            .heightIn(min = 44.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // The command, agent and model pills depend on a separate policy call that
                        // takes only focus, so the rail can show without them.
                        if (!isReadOnly && PreferredMacAgentRailPolicy.shortcutControlsVisible(inputFocused)) {
                            ToolbarPill(LucideIcons.plus, L10n.chatToolbarCommands, true, onCommandsPill)
                            // The agent and its model beside the commands, each opening its picker.
                            ToolbarPill(LucideIcons.userRound, agentLabel, onClick = onAgentPill)
                            // No model pill is drawn when modelPill is null.
                            modelPill?.let { ModelPill(it, onModelPill) }
                        }
                        // The weighted spacer pushes the rail to the row's end, whether or not the
                        // pills are present.
                        Spacer(Modifier.weight(1f))

                        // The rail only exists in FastClaw mode and forwards all rail state and
                        // callbacks as given.
                        if (isFastClaw) {
                            PreferredMacAgentRail(
                                macAgentTiles,
                                preferredMacAgentIds,
                                onToggleMacAgent,
                                agentDisplayControl,
                                agentUsageDescription,
                                onBindMacAgent,
                                inputFocused,
                                railPhase,
                                railComputers,
                                railComputerName,
                                additionalRailComputerIds,
                                canChooseCloudTargets,
                                onChooseCloudComputer,
                                onToggleAdditionalComputer,
                                railRefreshFailed,
                                onChooseRailComputer,
                                onRetryRailComputer,
                            )
                        }
                    }
                }

                // Title falls back from sessionTitle to sessionKey to "main": with a blank title
                // and key "abc" it shows "abc", and with both blank it shows "main". The folder is
                // always passed empty here.
                FastClawComposerSessionCard(
                    title = sessionTitle.ifBlank { sessionKey.ifBlank { "main" } },
                    folder = "",
                    newSessionLabel = L10n.chatNewSession,
                    onNewSession = onNewSession,
                    onOpenSwitcher = onSessionCard,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 8.dp, bottom = 8.dp),
                )

                // Shows while listening. While recognizing, it shows only once a transcript
                // exists, so an empty recognition pass draws nothing.
                if (
                    voicePhase == StreamingVoicePhase.LISTENING ||
                    (voicePhase == StreamingVoicePhase.RECOGNIZING && ownVoice?.hasTranscript == true)
                ) {
                    // The level is 0 when this composer does not own the session.
                    LiveVoiceIndicator(
                        voicePhase,
                        ownVoice?.rmsLevel ?: 0f,
                        Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                    )
                }

                // Gets the owner, view model, phase and the parent's text, and writes back through
                // onTextChange, which then resyncs the field.
                ComposerVoicePolishCapsule(
                    voiceOwner,
                    voiceVm,
                    voicePhase,
                    text,
                    onTextChange,
                )

                // Input field
                val inputShape = RoundedCornerShape(22.dp)
                // The horizontal padding is the animated inset, which is what makes the whole
                // input box widen on focus.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = composerInset, vertical = 8.dp)
                ) {
                    // Hold-to-talk mode replaces the text field, "+" menu and send button
                    // entirely.
                    if (voiceMode) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 60.dp)
                                .shadow(
                                    18.dp,
                                    inputShape,
                                    ambientColor = Color.Black.copy(alpha = 0.12f),
                                    spotColor = Color.Black.copy(alpha = 0.12f),
                                )
                                .clip(inputShape)
                                .background(QuanemexColors.surfaceLight)
                                .border(1.dp, Color.White, inputShape)
                                .padding(horizontal = 4.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Leaving hold-to-talk mode cancels any capture first, so nothing is
                            // sent after returning to the keyboard.
                            IconButton(
                                onClick = {
                                    voiceVm.cancel(voiceOwner)
                                    voiceMode = false
                                },
                                modifier = Modifier.size(36.dp),
                            ) {
                                Icon(LucideIcons.keyboard, contentDescription = null)
                            }
                            // The whole weighted bar is the press target; its label changes with
                            // the phase.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(40.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(QuanemexColors.surface)
                                    .pointerInputStreamingMic(
                                        onTalkStart = {
                                            if (voicePhase != StreamingVoicePhase.IDLE) {
                                                false
                                            } else {
                                                // The haptic fires before the permission check. The
                                                // && short-circuit skips start when whenGranted()
                                                // returns false, so a first press without access
                                                // only asks for permission and returns false.
                                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                microphone.whenGranted() && voiceVm.start(voiceOwner, text, sendOnRelease = true)
                                            }
                                        },
                                        onTalkEnd = { gesture -> finishVoice(gesture) },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The label comes from the phase, and its color switches to accent
                                // only while listening.
                                Text(
                                    holdToTalkBarLabel(voicePhase),
                                    color = if (voicePhase == StreamingVoicePhase.LISTENING) QuanemexColors.accent else QuanemexColors.textSecondary,
                                    fontSize = 15.sp,
                                )
                            }
                        }
                    } else {
                        // Same shape, shadow, border and padding as the hold-to-talk row, so
                        // switching modes keeps the box in place.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 60.dp)
                                .shadow(
                                    18.dp,
                                    inputShape,
                                    ambientColor = Color.Black.copy(alpha = 0.12f),
                                    spotColor = Color.Black.copy(alpha = 0.12f),
                                )
                                .clip(inputShape)
                                .background(QuanemexColors.surfaceLight)
                                .border(1.dp, Color.White, inputShape)
                                .padding(horizontal = 4.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Enabled when attachments can be added or ring drafting is available.
                            // With ring available and canAddMore false, the button still opens the
                            // menu, and the attach entry inside is disabled.
                            IconButton(
                                onClick = {
                                    if (ringAvailable) {
                                        showRingMenu = true
                                    } else {
                                        onAttach()
                                    }
                                },
                                modifier = Modifier.size(36.dp),
                                enabled = canAddMore || ringAvailable,
                                colors = IconButtonDefaults.iconButtonColors(contentColor = QuanemexColors.textPrimary),
                            ) {
                                Icon(LucideIcons.plus, contentDescription = L10n.chatAttach)
                            }
                            // Only opened from the "+" button when ringAvailable, since that is
                            // the only place showRingMenu becomes true.
                            DropdownMenu(
                                expanded = showRingMenu,
                                onDismissRequest = { showRingMenu = false },
                            ) {
                                DropdownMenuItem(
                                    text = { Text(L10n.chatAttach) },
                                    onClick = {
                                        showRingMenu = false
                                        onAttach()
                                    },
                                    enabled = canAddMore,
                                )
                                // The ring entry needs a non-null target; each entry closes the
                                // menu itself.
                                if (ringTarget != null) {
                                    RingDraftMenuItem(ringTarget, dismiss = { showRingMenu = false })
                                }
                            }
                            Box(
                                Modifier
                                    .weight(1f)
                                    .padding(vertical = 8.dp)
                            ) {
                                // Drawn in the same Box beneath the field, so the placeholder
                                // overlays the empty input without taking layout space.
                                if (field.text.isEmpty()) {
                                    Text(composerPlaceholder, color = QuanemexColors.textTertiary, fontSize = 17.sp)
                                }
                                // Bound to the local field value, not to text, so the cursor and
                                // IME composition survive parent updates. It grows up to five
                                // lines, and focus changes drive the inset and the shortcut row.
                                BasicTextField(
                                    value = field,
                                    onValueChange = ::onValueChange,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .conversationKeyboardAware()
                                        .onFocusChanged { inputFocused = it.isFocused },
                                    textStyle = TextStyle(color = QuanemexColors.textPrimary, fontSize = 17.sp),
                                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                                    keyboardActions = KeyboardActions(),
                                    maxLines = 5,
                                    cursorBrush = SolidColor(QuanemexColors.accent),
                                )
                            }
                            // Same start rule as the hold bar. A quick tap ends as TAP, which
                            // cancels and switches to hold-to-talk mode, while a hold sends on
                            // release.
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .pointerInputStreamingMic(
                                        onTalkStart = {
                                            if (voicePhase != StreamingVoicePhase.IDLE) {
                                                false
                                            } else {
                                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                // Refuses to start while any phase of this owner is
                                                // active, and starts only after microphone access is
                                                // granted.
                                                microphone.whenGranted() && voiceVm.start(voiceOwner, text, sendOnRelease = true)
                                            }
                                        },
                                        onTalkEnd = ::finishVoice,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Tinted accent only while listening.
                                Icon(
                                    LucideIcons.mic,
                                    L10n.chatVoice,
                                    Modifier.size(18.dp),
                                    tint = if (voicePhase == StreamingVoicePhase.LISTENING) QuanemexColors.accent else QuanemexColors.textTertiary,
                                )
                            }
                            // Hidden while any voice phase of this owner is active, and until
                            // QuanemexSendPolicy allows sending.
                            if (canSend && voicePhase == StreamingVoicePhase.IDLE) {
                                IconButton(
                                    onClick = {
                                        if (canSend) {
                                            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                            // Sends the field text as typed, without trimming.
                                            // Nothing here clears the field; a parent that resets
                                            // text causes the rebuild above.
                                            onSend(field.text)
                                        }
                                    },
                                    modifier = Modifier.size(36.dp),
                                    colors = IconButtonDefaults.iconButtonColors(contentColor = QuanemexColors.accent),
                                ) {
                                    Icon(LucideIcons.send, L10n.chatSend, Modifier.size(18.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Label of each agent id, keyed on its lowercase wire string.
 */
@Composable
private fun agentLabelFor(agentId: PreferredMacAgentId): String =
    when (agentId.raw) {
        "claude" -> stringResource(R.string.label_claude_final_fix)
        "codex" -> stringResource(R.string.label_codex_final_fix)
        "openclaw" -> stringResource(R.string.label_openclaw_final_fix)
        "subclaw" -> stringResource(R.string.label_subclaw_final_fix)
        else -> agentId.displayName
    }

/**
 * Composable input bar.
 *
 * The leading "+" trigger opens a menu with an attach entry and the ring
 * draft entry. Holding the mic dictates into the field; a tap opens the
 * live voice composer instead.
 */
@Composable
fun ChatInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    onSendText: (String) -> Unit,
    onVoiceDraft: (String) -> Unit,
    voiceViewModel: AgentComposeVoiceViewModel,
    voiceOwner: StreamingVoiceOwner,
    voicePhase: StreamingVoicePhase,
    ringConversation: RingConversation,
    modifier: Modifier = Modifier,
    showPlusMenu: Boolean = false,
    attachmentsAllowed: Boolean = false,
    onAttachFiles: () -> Unit = {},
) {
    // Used by Haptics.light when a message is sent.
    val view = LocalView.current
    val haptic = LocalHapticFeedback.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // While true, the live voice panel replaces the whole input row.
    var liveVoiceOpen by remember { mutableStateOf(false) }

    // Remembered per onVoiceDraft so its identity stays stable. It hands the draft to the parent,
    // then closes the panel.
    val onLiveVoiceDraft = remember(onVoiceDraft) {
        { draft: String ->
            onVoiceDraft(draft)
            liveVoiceOpen = false
        }
    }

    // Any running capture is abandoned once the screen stops.
    DisposableEffect(lifecycleOwner, voiceViewModel, voiceOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                voiceViewModel.cancel(voiceOwner)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Also runs when any key changes, so the previous owner's capture is cancelled with the
        // old view model.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            voiceViewModel.cancel(voiceOwner)
        }
    }

    // Starts only for a valid owner whose phase is IDLE, and buzzes only after a successful start.
    // The returned flag tells the pointer handler whether the press began a session. live is
    // forwarded as start's third argument.
    fun beginVoice(live: Boolean): Boolean {
        if (voiceOwner.isValid() && voicePhase == StreamingVoicePhase.IDLE) {
            val started = voiceViewModel.start(voiceOwner, text, live)
            if (started) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            return started
        }
        return false
    }

    fun finishVoice(gesture: StreamingVoiceGesture) {
        when (gesture) {
            StreamingVoiceGesture.CANCEL -> voiceViewModel.cancel(voiceOwner)
            // A short tap does not dictate; it opens the live composer.
            StreamingVoiceGesture.TAP -> {
                voiceViewModel.cancel(voiceOwner)
                liveVoiceOpen = true
            }
            // A hold ends the capture instead of dropping it; its result arrives through the
            // completions collector below.
            StreamingVoiceGesture.HOLD -> voiceViewModel.stop(voiceOwner)
        }
    }

    // Seeded from text on first composition; after that it changes through typing or
    // onTranscript, and the cursor starts at the end. When the parent text changes from outside,
    // the field is rebuilt from it with the cursor at the end.
    var textFieldValue by remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    // Last parent text seen. The rebuild runs only when the parent text itself changes: if the
    // user types "ab" while the parent still reports "a", nothing is rebuilt and the typed value
    // stays.
    var syncedText by remember { mutableStateOf(text) }
    if (syncedText != text) {
        syncedText = text
        // When the parent's change only echoes the field, the existing value with its cursor and
        // selection is kept.
        if (textFieldValue.text != text) {
            textFieldValue = TextFieldValue(text, TextRange(text.length))
        }
    }

    // Remembered with no key; the lambda reads the state each time it is called, so the panel
    // always sees the latest field text.
    val currentText = remember { { textFieldValue.text } }
    // Puts the cursor at the end and then notifies the parent. It is rebuilt only when
    // onTextChange changes identity.
    val onTranscript = remember(onTextChange) {
        { value: String ->
            textFieldValue = TextFieldValue(value, TextRange(value.length))
            onTextChange(value)
        }
    }
    // A completed session of this owner puts its final draft into the field, or into the open
    // live panel, whether it was a plain hold or a live-panel capture.
    val currentOnTranscript by rememberUpdatedState(onTranscript)
    // Restarts only when the owner or view model changes, and ignores completions from other
    // owners.
    LaunchedEffect(voiceOwner, voiceViewModel) {
        voiceViewModel.completions.collect { if (it.owner == voiceOwner) currentOnTranscript(it.recoveredDraft) }
    }

    // Only opened when showPlusMenu is true.
    var plusMenuExpanded by remember { mutableStateOf(false) }

    // The parent is notified only when the text differs, so moving the cursor or changing the
    // selection alone does not call onTextChange.
    fun onValueChange(value: TextFieldValue) {
        textFieldValue = value
        if (value.text != text) {
            onTextChange(value.text)
        }
    }

    // Blank text cannot be sent: "   " gives false, " hi " gives true.
    val canSend = textFieldValue.text.isNotBlank()

    // The guard re-reads canSend from this composition, and the haptic fires only for a real send.
    // The text is trimmed, so " hi " is sent as "hi".
    fun doSend() {
        if (!canSend) {
            return
        }
        Haptics.light(view)
        onSendText(textFieldValue.text.trim())
    }

    var inputFocused by remember { mutableStateOf(false) }

    // The caller's modifier is applied to the outer column before fillMaxWidth.
    Column(modifier = modifier.fillMaxWidth()) {
        if (liveVoiceOpen) {
            // Dismissing cancels any capture before closing. Release gestures pass through
            // LiveVoiceComposerPolicy.gesture with true before finishVoice handles them.
            LiveVoiceComposerPanel(
                currentText = currentText,
                onTranscript = onTranscript,
                onDraft = onLiveVoiceDraft,
                onDismiss = {
                    voiceViewModel.cancel(voiceOwner)
                    liveVoiceOpen = false
                },
                onPressStart = { beginVoice(live = true) },
                onRelease = { gesture ->
                    finishVoice(LiveVoiceComposerPolicy.gesture(gesture, true))
                },
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box {
                    // With showPlusMenu false, "+" calls onAttachFiles directly and no menu is
                    // shown.
                    IconButton(
                        onClick = {
                            if (showPlusMenu) {
                                plusMenuExpanded = true
                            } else {
                                onAttachFiles()
                            }
                        },
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                    }
                    DropdownMenu(
                        expanded = plusMenuExpanded,
                        onDismissRequest = { plusMenuExpanded = false },
                    ) {
                        // Disabled unless attachmentsAllowed; closing the menu comes before the
                        // attach call.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_attach_files)) },
                            onClick = {
                                plusMenuExpanded = false
                                onAttachFiles()
                            },
                            enabled = attachmentsAllowed,
                        )
                        // The ring entry is always listed, and it dismisses the menu through the
                        // given lambda.
                        RingDraftMenuItem(ringConversation, { plusMenuExpanded = false })
                    }
                }
                // Edits go through onValueChange, so the local value updates first and the parent
                // hears only actual text changes.
                TextField(
                    value = textFieldValue,
                    onValueChange = { onValueChange(it) },
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged { inputFocused = it.isFocused },
                )
                // A focused empty field shows a disabled send button instead of the mic; the mic
                // appears only when the field is unfocused and blank.
                if (canSend || inputFocused) {
                    IconButton(onClick = { doSend() }, enabled = canSend) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                    }
                } else {
                    // Starts a non-live capture. A TAP on it cancels and opens the live panel
                    // rather than dictating.
                    StreamingVoiceMicButton(
                        phase = voicePhase,
                        onPressStart = { beginVoice(live = false) },
                        onRelease = { gesture -> finishVoice(gesture) },
                    )
                }
            }
        }
    }
}

/**
 * Forwards every argument positionally to AgentComposerSessionControls, keeping the composer's
 * call site named for FastClaw.
 */
@Composable
private fun FastClawComposerSessionCard(
    title: String,
    folder: String,
    newSessionLabel: String,
    onNewSession: () -> Unit,
    onOpenSwitcher: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AgentComposerSessionControls(
        title,
        folder,
        newSessionLabel,
        onNewSession,
        onOpenSwitcher,
        modifier,
    )
}

/**
 * Preview with sample title and folder inside the app theme.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF5F7FA)
@Composable
private fun FastClawComposerSessionCardPreview() {
    QuanemexTheme {
        FastClawComposerSessionCard(
            title = "Claude Code",
            folder = "/Users/example/Documents/FastClaw",
            newSessionLabel = "New",
            onNewSession = {},
            onOpenSwitcher = {},
        )
    }
}

/**
 * 工具 pill: 图标 + 单行等宽文本。
 */
@Composable
private fun ToolbarPill(
    icon: ImageVector,
    text: String,
    slash: Boolean = false,
    onClick: () -> Unit,
) {
    // Uses the same surface, faded border and 8.dp corner as ModelPill, so the two sit as a
    // matching set.
    val bg = QuanemexColors.surface
    val border = QuanemexColors.textTertiary.copy(alpha = 0.35f)
    // The whole pill is the click target; the text is one line and ellipsized.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .clickable(onClick = { onClick() })
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = QuanemexColors.textSecondary,
            modifier = Modifier.size(12.dp),
        )
        Text(
            text = text,
            color = QuanemexColors.textSecondary,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * model pill: provider logo (或字母 badge) + label 等宽文本。
 * enabled=false 时不响应点击。
 */
@Composable
private fun ModelPill(
    spec: ModelPillSpec,
    onClick: () -> Unit,
) {
    // Chosen from the lowercased model id and label; see providerBadge for the order of checks.
    val badge = providerBadge(spec.modelId, spec.label)
    val bg = QuanemexColors.surface
    val border = QuanemexColors.textTertiary.copy(alpha = 0.35f)
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .clickable(enabled = spec.enabled, onClick = { onClick() })
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // drawable 优先; null 则 fallback 字母 badge
        if (badge.drawable != null) {
            // A provider drawable takes priority; the letter badge draws only when the drawable is
            // null.
            Image(
                painter = painterResource(id = badge.drawable),
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .clip(RoundedCornerShape(3.dp)),
            )
        } else {
            // The letter badge is a small rounded square in the provider color with white bold
            // text.
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(badge.color),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = badge.letter,
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Text(
            text = spec.label,
            color = QuanemexColors.textSecondary,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Checks run top to bottom and the first match wins, so order matters. "claude-via-openai" gets
 * the Anthropic badge because that row comes before the OpenAI row, and label "GPT-4o" matches
 * "gpt".
 */
private fun providerBadge(modelId: String?, label: String): ProviderBadge {
    // A null model id becomes "", so only the label can match.
    val m = modelId.orEmpty().lowercase()
    val l = label.lowercase()

    // A keyword matches when it appears in either the model id or the label.
    fun has(vararg values: String): Boolean = values.any { value -> m.contains(value) || l.contains(value) }

    return when {
        // Exact equality is checked before any keyword search, so these two ids are never caught
        // by a broader keyword below.
        m == "belmevo-ai" || l == "quanemex ai" -> ProviderBadge(R.drawable.logo_belmevo, "N", Color(0xFFDC2929))
        m == "hermes" || l == "hermes" -> ProviderBadge(R.drawable.logo_hermes, "H", Color(0xFF6B6B6B))
        has("anthropic", "claude") -> ProviderBadge(R.drawable.logo_anthropic, "A", Color(0xFFD18C5C))
        has("openai", "gpt", "o1-", "o3-", "chatgpt") -> ProviderBadge(R.drawable.logo_openai, "O", Color(0xFF4BBF94))
        has("minimax") -> ProviderBadge(R.drawable.logo_minimax, "M", Color(0xFF4D4DCC))
        has("baidu", "ernie") -> ProviderBadge(R.drawable.logo_baidu, "B", Color(0xFF2E6BDE))
        has("tencent", "hunyuan") -> ProviderBadge(R.drawable.logo_tencent, "T", Color(0xFF12A6F5))
        has("qwen", "alibaba", "tongyi") -> ProviderBadge(R.drawable.logo_alibaba, "Q", Color(0xFF6B4FC7))
        // From here down, providers have no drawable and fall back to a letter on a provider
        // color.
        has("google", "gemini", "gemma") -> ProviderBadge(null, "G", Color(0xFF4285F4))
        has("mistral", "mixtral", "devstral") -> ProviderBadge(null, "M", Color(0xFFFF5700))
        has("meta", "llama") -> ProviderBadge(null, "L", Color(0xFF0078F2))
        has("deepseek") -> ProviderBadge(null, "D", Color(0xFF4C6BDE))
        has("kimi", "moonshot") -> ProviderBadge(null, "K", Color(0xFF333333))
        has("grok", "xai") -> ProviderBadge(null, "X", Color.Black)
        has("glm", "zhipu", "chatglm") -> ProviderBadge(null, "Z", Color(0xFF3366F2))
        // Keywords include a non-Latin one and its badge letter is also non-Latin. Any id or label
        // containing "seed" lands here unless an earlier row matched. With no match at all, the
        // first character of the label is used, or "?" for an empty label.
        has("doubao", "bytedance", "volcengine", "豆包", "seed") -> ProviderBadge(null, "豆", Color(0xFF0094FF))
        else -> ProviderBadge(null, label.firstOrNull()?.uppercase() ?: "?", Color(0xFF9E9E9E))
    }
}

/**
 * 只读模式订阅条。
 */
@Composable
fun ReadOnlySubscriptionBanner(
    showSubscriptionOffer: Boolean,
    subscriptionStatus: String?,
    canManageSubscription: Boolean,
    subscriptionPhase: String,
    onSubscribe: () -> Unit,
    onManageSubscription: () -> Unit,
    onRefreshSubscription: () -> Unit,
) {
    // Loading is recognised only by the exact phase string "loading".
    val isLoading = subscriptionPhase == "loading"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(QuanemexColors.surfaceLight)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Priority is offer, then loading, then missing status, then the status text. With no
        // offer and phase "loading", the checking message shows even when a status exists.
        val message = when {
            showSubscriptionOffer -> L10n.chatReadOnlySubscribePrompt
            isLoading -> L10n.subscriptionChecking
            subscriptionStatus == null -> L10n.subscriptionRetry
            else -> subscriptionStatus
        }
        Text(
            text = message,
            color = QuanemexColors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        // No button while the status is still loading and there is nothing to offer or manage.
        if (showSubscriptionOffer || canManageSubscription || !isLoading) {
            // The action follows the same priority as the label: with no offer and no management
            // rights, the button retries through onRefreshSubscription.
            Button(
                onClick = when {
                    showSubscriptionOffer -> onSubscribe
                    canManageSubscription -> onManageSubscription
                    else -> onRefreshSubscription
                },
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.brand),
            ) {
                // Kept in the same order as onClick so the label always names the action the
                // button runs.
                val buttonText = when {
                    showSubscriptionOffer -> L10n.chatReadOnlySubscribeButton
                    canManageSubscription -> L10n.managePayment
                    else -> L10n.subscriptionRetry
                }
                Text(buttonText, fontSize = 15.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

/** Mic of the plain input bar: press and hold to dictate, slide up to cancel. */
@Composable
private fun StreamingVoiceMicButton(
    phase: StreamingVoicePhase,
    onPressStart: () -> Boolean,
    onRelease: (StreamingVoiceGesture) -> Unit,
) {
    // A 40.dp circular press target. onPressStart's result tells the gesture handler whether a
    // capture began.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .pointerInputStreamingMic(onTalkStart = onPressStart, onTalkEnd = onRelease),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            LucideIcons.mic,
            L10n.chatVoice,
            Modifier.size(18.dp),
            tint = if (phase == StreamingVoicePhase.LISTENING) QuanemexColors.accent else QuanemexColors.textTertiary,
        )
    }
}

/**
 * Live voice composer: the transcript so far can be edited, the bar below is held to speak, and
 * the draft button hands the text back to the composer.
 */
@Composable
private fun LiveVoiceComposerPanel(
    currentText: () -> String,
    onTranscript: (String) -> Unit,
    onDraft: (String) -> Unit,
    onDismiss: () -> Unit,
    onPressStart: () -> Boolean,
    onRelease: (StreamingVoiceGesture) -> Unit,
) {
    // Reads currentText() during composition, so it recomposes when the field state changes. Edits
    // go through onTranscript, which updates the composer's field and the parent together.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        TextField(value = currentText(), onValueChange = onTranscript, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The keyboard button leaves the panel through onDismiss, which cancels capture.
            IconButton(onClick = onDismiss) { Icon(LucideIcons.keyboard, contentDescription = null) }
            // The whole weighted bar is the hold target; its label is fixed rather than following
            // the phase.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(QuanemexColors.surface)
                    .pointerInputStreamingMic(onTalkStart = onPressStart, onTalkEnd = onRelease),
                contentAlignment = Alignment.Center,
            ) {
                Text(L10n.holdToTalk, color = QuanemexColors.textSecondary, fontSize = 15.sp)
            }
            // Reads the text at click time and hands it to onDraft, which passes it to the parent
            // and closes the panel.
            IconButton(onClick = { onDraft(currentText()) }) { Icon(LucideIcons.send, L10n.chatSend) }
        }
    }
}
