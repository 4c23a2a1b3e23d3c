package com.belmevo.app.ui.chat

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.belmevo.app.ring.RingConversation
import com.belmevo.app.ring.RingDraftEffect
import com.belmevo.app.ring.RingDraftMenuItem
import com.belmevo.app.ring.ringDraftAvailable
import com.belmevo.app.ui.cc.AgentComposeVoiceViewModel
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.ComposerVoicePolishCapsule
import com.belmevo.app.voice.LiveVoiceCompletionEffect
import com.belmevo.app.voice.LiveVoiceIndicator
import com.belmevo.app.voice.StreamingVoiceGesture
import com.belmevo.app.voice.StreamingVoiceOwner
import com.belmevo.app.voice.StreamingVoicePhase
import com.belmevo.app.voice.holdToTalkBarLabel
import com.belmevo.app.voice.pointerInputStreamingMic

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
    val view = LocalView.current
    // The context is taken from the view so notices can be shown outside composition.
    val context = LocalView.current.context
    val haptic = LocalHapticFeedback.current
    // Hold-to-talk bar replaces the text field while true.
    var voiceMode by remember { mutableStateOf(false) }
    // The owner is keyed on voiceScopeKey. A new key creates a new owner, and the DisposableEffect
    // below then dismisses the old owner's card.
    val voiceOwner = remember(voiceScopeKey) { StreamingVoiceOwner("chat", voiceScopeKey) }
    val voiceState by voiceVm.state.collectAsState()
    // The voice view model is shared, so its state may belong to another composer. Only state
    // whose owner matches this composer counts; anything else reads as IDLE with no draft.
    val ownVoice = voiceState.takeIf { it.owner == voiceOwner }
    val voicePhase = ownVoice?.phase ?: StreamingVoicePhase.IDLE
    val liveDraft = ownVoice?.liveDraft

    // TapLock switches to the hold-to-talk bar, SlideCancel drops the session and card, and
    // PressHold ends the session with autoSend set.
    fun finishVoice(gesture: StreamingVoiceGesture) {
        when (gesture) {
            StreamingVoiceGesture.TapLock -> voiceMode = true
            StreamingVoiceGesture.SlideCancel -> voiceVm.dismissCard(voiceOwner)
            StreamingVoiceGesture.PressHold -> voiceVm.endSession(voiceOwner, autoSend = true)
        }
    }

    // Mirror the streaming draft into the parent text while this composer owns the voice session.
    LaunchedEffect(liveDraft) {
        ownVoice?.liveDraft?.let { draft ->
            if (draft != text) {
                onTextChange(draft)
            }
        }
    }
    // When a session completes, the composer leaves voice mode and the final draft becomes the
    // text. onVoiceSend is passed through to the completion effect.
    LiveVoiceCompletionEffect(voiceOwner, voiceVm.completions, onVoiceSend) { draft ->
        voiceMode = false
        onTextChange(draft)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Voice must not outlive the screen. ON_STOP and disposal both dismiss this owner's card,
    // whether the app goes to the background, the owner changes or the composer leaves
    // composition.
    DisposableEffect(voiceOwner, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                voiceVm.dismissCard(voiceOwner)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            voiceVm.dismissCard(voiceOwner)
        }
    }
    // Keyed on Unit, so notices are collected once for the whole time this composer is shown,
    // using the context captured when it started.
    LaunchedEffect(Unit) {
        voiceVm.notices.collect { notice ->
            showStreamingVoiceNotice(context, notice)
        }
    }
    // Local TextFieldValue keeps the cursor and IME composition, which a plain String cannot. When
    // the parent text changes from outside (a voice draft, a ring draft, clearing after send), the
    // field is rebuilt with the cursor at the end and any composition is dropped. Edits typed here
    // go through onValueChange first, so this reset does not fire for them when the parent keeps
    // the text as given.
    var field by remember { mutableStateOf(TextFieldValue(text)) }
    if (field.text != text) {
        field = TextFieldValue(text, TextRange(text.length))
    }
    fun onValueChange(value: TextFieldValue) {
        field = value
        onTextChange(value.text)
    }

    val fieldText = field.text
    // Ring drafts are applied only when the IME has no active composition and no voice session is
    // running. Otherwise a replaced value would break the composing word or fight the streaming
    // draft.
    val draftIdle = field.composition == null && voicePhase == StreamingVoicePhase.IDLE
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
    val ringAvailable = ringDraftAvailable(ringTarget)
    var inputFocused by remember { mutableStateOf(false) }
    // Focus narrows the side inset from 28 dp to 16 dp, widening the field while typing. The
    // change is animated.
    val composerInset by animateDpAsState(
        if (inputFocused) 16.dp else 28.dp,
        label = "chatComposerInset",
    )

    Box(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().background(Color.Transparent)) {
            // A read-only session shows only the subscription banner, with no composer,
            // attachments or voice controls.
            if (isReadOnly) {
                ReadOnlySubscriptionBanner(
                    shouldShowSubscribeCta = showSubscriptionOffer,
                    subscriptionStatus = subscriptionStatus,
                    canManageSubscription = canManageSubscription,
                    subscriptionPhase = subscriptionPhase,
                    onSubscribe = onSubscribe,
                    onManageSubscription = onManageSubscription,
                    onRefreshSubscription = onRefreshSubscription,
                )
            } else {
                if (pendingAttachments.isNotEmpty()) {
                    AttachmentStrip(pendingAttachments, onRemoveAttachment)
                }

                if (quotedText != null) {
                    QuotePreviewBar(quotedText, onDismissQuote)
                }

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
                        // Besides the row condition, the commands pill also depends on focus. The
                        // rail appears only for FastClaw.
                        if (!isReadOnly && PreferredMacAgentRailPolicy.shortcutControlsVisible(inputFocused)) {
                            ToolbarPill(LucideIcons.plus, L10n.chatToolbarCommands, true, onCommandsPill)
                        }
                        Spacer(Modifier.weight(1f))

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

                // The title falls back from sessionTitle to sessionKey to "main" when each is
                // blank.
                FastClawComposerSessionCard(
                    agentTitle = sessionTitle.ifBlank { sessionKey.ifBlank { "main" } },
                    modelLabel = "",
                    newSessionLabel = L10n.chatNewSession,
                    onNewSession = onNewSession,
                    onAgentClick = onSessionCard,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 8.dp, bottom = 8.dp),
                )

                // The indicator shows while listening. During recognition it shows only once a
                // transcript exists, so an empty recognizing phase shows nothing.
                if (
                    voicePhase == StreamingVoicePhase.LISTENING ||
                    (voicePhase == StreamingVoicePhase.RECOGNIZING && ownVoice?.hasTranscript == true)
                ) {
                    LiveVoiceIndicator(
                        voicePhase,
                        ownVoice?.rmsLevel ?: 0f,
                        Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                    )
                }

                ComposerVoicePolishCapsule(
                    voiceOwner,
                    voiceVm,
                    voicePhase,
                    text,
                    onTextChange,
                )

                // Input field
                val inputShape = RoundedCornerShape(22.dp)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = composerInset, vertical = 8.dp)
                ) {
                    // In voice mode the whole field is replaced by a keyboard button and a
                    // hold-to-talk bar, using the same shape and shadow.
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
                            // Leaving voice mode also dismisses this owner's card, so no session
                            // keeps running behind the text field.
                            IconButton(
                                onClick = {
                                    voiceVm.dismissCard(voiceOwner)
                                    voiceMode = false
                                },
                                modifier = Modifier.size(36.dp),
                            ) {
                                Icon(LucideIcons.keyboard, contentDescription = null)
                            }
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(40.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(QuanemexColors.surface)
                                    .pointerInputStreamingMic(
                                        onStart = {
                                            if (voicePhase != StreamingVoicePhase.IDLE) {
                                                // A new press is refused while any session of this
                                                // owner is not IDLE. Otherwise the result of
                                                // startSession decides whether the gesture proceeds,
                                                // with the current text handed to it.
                                                false
                                            } else {
                                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                voiceVm.startSession(voiceOwner, text)
                                            }
                                        },
                                        onFinish = { gesture -> finishVoice(gesture) },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The label follows the voice phase and turns accent-coloured
                                // while listening.
                                Text(
                                    holdToTalkBarLabel(voicePhase),
                                    color = if (voicePhase == StreamingVoicePhase.LISTENING) QuanemexColors.accent else QuanemexColors.textSecondary,
                                    fontSize = 15.sp,
                                )
                            }
                        }
                    } else {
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
                            // With ring drafting available, the plus button opens a menu instead
                            // of attaching directly. It stays enabled when attachments are full,
                            // so the ring item remains reachable; the attach item itself is
                            // disabled then.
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
                                Icon(LucideIcons.plus, contentDescription = null)
                            }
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
                                // The menu item needs a non-null target; ringAvailable alone does
                                // not give the smart cast.
                                if (ringTarget != null) {
                                    RingDraftMenuItem(ringTarget, onDone = { showRingMenu = false })
                                }
                            }
                            Box(
                                Modifier
                                    .weight(1f)
                                    .padding(vertical = 8.dp)
                            ) {
                                // The placeholder sits under the text field in the same Box and
                                // disappears once any character is entered.
                                if (field.text.isEmpty()) {
                                    Text(composerPlaceholder, color = QuanemexColors.textTertiary, fontSize = 17.sp)
                                }
                                // ImeAction.Default with empty KeyboardActions means the keyboard
                                // never sends. Sending happens only through the send button, and
                                // the field grows to five lines.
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
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .pointerInputStreamingMic(
                                        onStart = {
                                            if (voicePhase != StreamingVoicePhase.IDLE) {
                                                // Same rule as the hold-to-talk bar: no second
                                                // session while one is active.
                                                false
                                            } else {
                                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                voiceVm.startSession(voiceOwner, text)
                                            }
                                        },
                                        onFinish = ::finishVoice,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    LucideIcons.mic,
                                    L10n.chatVoice,
                                    Modifier.size(18.dp),
                                    tint = if (voicePhase == StreamingVoicePhase.LISTENING) QuanemexColors.accent else QuanemexColors.textTertiary,
                                )
                            }
                            // Send is hidden while a voice session runs, so a half-streamed draft
                            // cannot be sent. It sends field.text, which equals text after the
                            // sync above.
                            if (canSend && voicePhase == StreamingVoicePhase.IDLE) {
                                IconButton(
                                    onClick = {
                                        if (canSend) {
                                            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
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
