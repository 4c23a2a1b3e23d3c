/*
 * Renders a session's chat composer: attachments, a status chip, session controls and voice
 * indicators sit above a capsule that holds a plus menu, a text field, a hold-to-talk mic and an
 * action button. All text lives in one TextFieldValue state. That state is mirrored to an optional
 * ring conversation, overwritten by live voice drafts and restored drafts, and cleared on send.
 * Picked files go through addAttachment, which counts in-flight reads in uploadCount so every
 * limit check sees them, then appends a PendingAttachment and patches it with the upload result.
 * Voice state is shared through the view model and filtered to this session's owner, and that
 * owner's voice is cancelled on ON_STOP and on disposal.
 */
package com.belmevo.app.ui.grok

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.belmevo.app.ring.RingConversation
import com.belmevo.app.ring.RingDraftEffect
import com.belmevo.app.ring.RingDraftMenuItem
import com.belmevo.app.ring.rememberRingComposerField
import com.belmevo.app.ui.cc.AgentComposeVoiceViewModel
import com.belmevo.app.ui.chat.AgentComposerActionButton
import com.belmevo.app.ui.chat.AgentComposerActionPolicy
import com.belmevo.app.ui.chat.AgentComposerSessionControls
import com.belmevo.app.ui.chat.AttachmentStrip
import com.belmevo.app.ui.chat.conversationKeyboardAware
import com.belmevo.app.ui.chat.PendingAttachment
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.ui.theme.QuanemexDimens
import com.belmevo.app.util.Haptics
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.ComposerVoicePolishCapsule
import com.belmevo.app.voice.LiveVoiceComposerPolicy
import com.belmevo.app.voice.LiveVoiceCompletionEffect
import com.belmevo.app.voice.OwnedLiveVoiceIndicator
import com.belmevo.app.voice.holdToTalkBarLabel
import com.belmevo.app.voice.pointerInputStreamingMic
import com.belmevo.app.voice.StreamingVoiceGesture
import com.belmevo.app.voice.StreamingVoiceNotice
import com.belmevo.app.voice.StreamingVoiceOwner
import com.belmevo.app.voice.StreamingVoicePhase

/**
 * Used for the capsule's shadow, clip and border so all three follow the same 22dp outline.
 */
private val CapsuleShape = RoundedCornerShape(22.dp)
private val CardShape = RoundedCornerShape(14.dp)

/**
 * Stateful composer; the caller supplies send, cancel and navigation callbacks and, optionally, an
 * upload function that returns an id or null.
 */
@Composable
fun GrokComposeBar(
    sessionKey: String,
    title: String,
    folder: String,
    isWorking: Boolean = false,
    interruptPending: Boolean = false,
    turnWasInterrupted: Boolean = false,
    onSend: (String, List<PendingAttachment>) -> Unit,
    restoreDrafts: Flow<GrokDraftRestore>? = null,
    onCancel: () -> Unit = {},
    onPlus: () -> Unit,
    onUpload: (suspend (String, ByteArray, String, String) -> String?)? = null,
    onSwitcher: () -> Unit,
    onNewSession: () -> Unit,
    // 键盘打开时显示在输入框上方的状态行；null / 空白时不显示。
    statusText: String? = null,
    // 状态行是否为警示态（交给 GrokComposerStatusPolicy 处理）。
    statusWarning: Boolean = false,
    permission: GrokComposerPermissionControl? = null,
    // 插在 Column 最上方的槽位。
    workingSlot: @Composable () -> Unit = {},
    // Ring conversation the draft is mirrored to; null when there is none.
    ringTarget: RingConversation? = null,
    voiceVm: AgentComposeVoiceViewModel = hiltViewModel()
) {
    // The key list combines a fixed tag, the session key and the ring target's source.
    val ringComposer = rememberRingComposerField(listOf("grokbuild", sessionKey, ringTarget?.source))
    var focused by remember { mutableStateOf(false) }
    // True swaps the text row for a full-width hold-to-talk bar; a TAP on the mic sets it, and the
    // keyboard button or a returned voice draft clears it.
    var voiceLock by remember { mutableStateOf(false) }
    val imeKb = WindowInsets.ime
    val d = LocalDensity.current
    // Any nonzero IME bottom inset counts as an open keyboard; this gates the status chip and the
    // session controls' top padding.
    val keyboardOpen = imeKb.getBottom(d) > 0
    val capsuleHPad = QuanemexDimens.spacingLG
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    var showPlusMenu by remember { mutableStateOf(false) }
    val attachments = remember { mutableStateListOf<PendingAttachment>() }

    // 流式语音：owner 按 sessionKey 区分
    val voiceOwner = remember(sessionKey) { StreamingVoiceOwner("grok", sessionKey) }
    // The view model state is shared across composers, so state owned by another session becomes
    // null here and its phase reads as IDLE.
    val ownVoice = voiceVm.state.collectAsState().value.takeIf { it.owner == voiceOwner }
    val voicePhase = ownVoice?.phase ?: StreamingVoicePhase.IDLE
    // Ring sending is disabled while an IME composition is active or while voice is in any
    // non-idle phase.
    val ringSendEnabled = ringComposer.value.composition == null &&
        voicePhase == StreamingVoicePhase.IDLE
    // Remembered per field so the effect gets stable lambdas; the reader returns the field's text
    // at call time, not text captured at composition.
    val readRingText = remember(ringComposer) { { ringComposer.value.text } }
    val writeRingText = remember(ringComposer) { ringComposer::setText }
    RingDraftEffect(ringTarget, ringComposer.value.text, ringSendEnabled, readRingText, writeRingText)
    // Each new live draft replaces the whole field text and puts the cursor at its end; a null
    // draft changes nothing.
    LaunchedEffect(ownVoice?.liveDraft) {
        ownVoice?.liveDraft?.let { ringComposer.setText(it) }
    }

    // Two handlers are passed: one sends final text with no attachments and returns true, the
    // other loads a draft into the field.
    LiveVoiceCompletionEffect(
        voiceOwner,
        voiceVm.completions,
        remember(view, onSend) {
            { text: String -> Haptics.light(view); onSend(text, emptyList()); true }
        },
        remember(ringComposer) {
            { draft: String ->
                ringComposer.setText(draft)
                // Unlocking brings the text field back so the loaded draft can be edited.
                voiceLock = false
            }
        },
    )

    // 外部送回的草稿恢复到输入框与附件列表
    LaunchedEffect(restoreDrafts) {
        // A restore merges its text into the field and adds attachments not already present.
        restoreDrafts?.collect(
GrokDraftRestoreCollector(attachments, ringComposer))
    }
    // This lifecycle owner is used only to cancel voice; draft restores do not depend on it.
    val restoreLifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so switching sessions disposes the old observer and cancels the old
    // owner's voice before the new observer is added.
    DisposableEffect(voiceOwner, restoreLifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) voiceVm.cancel(voiceOwner)
        }
        // Cancelling on ON_STOP means a recording never continues while the screen is in the
        // background.
        restoreLifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            restoreLifecycleOwner.lifecycle.removeObserver(observer)
            // Cancelling here as well covers leaving composition without a stop event.
            voiceVm.cancel(voiceOwner)
        }
    }

    // 语音管线的通知（notices）以 Toast 反馈给用户
    LaunchedEffect(Unit) {
        // Collects for the composable's whole lifetime; the context captured at first composition
        // is the one used for every toast.
        voiceVm.notices.collect(VoiceNoticeCollector(ctx))
    }

    // 正在读取中的附件数
    val uploadCount = remember { mutableStateOf(0) }

    // The system picker caps the selection at 8; admit's result is then used as the number of
    // returned URIs to keep.
    val pickVisual = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(8)
    ) { uris ->
        val available = GrokOutboxPolicy.admit(attachments.size + uploadCount.value, uris.size)
        // For example, if admit returns 2 for 5 URIs, only the first two are read and the limit
        // toast is shown, because 2 < 5.
        uris.take(available).forEach { addAttachment(attachments, onUpload, scope, uploadCount, ctx, it) }
        if (available < uris.size) limitNotice(ctx)
    }
    // GetContent yields one URI, or null when the user backs out, in which case nothing happens.
    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> uri?.let { addAttachment(attachments, onUpload, scope, uploadCount, ctx, it) } }

    // Uses the untrimmed text; doAction trims before sending.
    val hasContent = GrokOutboxPolicy.hasContent(ringComposer.value.text, attachments.size)
    // The resulting chrome decides whether the action button shows and which Tap doAction
    // performs, based on content, working, interrupt, lock and listening state.
    val actionChrome = AgentComposerActionPolicy.chrome(
        AgentComposerActionPolicy.Input(
            true,
            hasContent,
            isWorking,
            true,
            interruptPending,
            turnWasInterrupted,
            voiceLock,
            voicePhase == StreamingVoicePhase.LISTENING,
        ),
    )
    // The keyboard state is passed in, so the policy decides whether the caller's status line
    // appears.
    val effectiveStatusText = GrokComposerStatusPolicy.visibleText(
        keyboardOpen,
        GrokComposerStatusPolicy.Line(statusText, statusWarning),
    )

    Box(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
        // Rendered first, above attachments and every other row.
        workingSlot()
        if (attachments.isNotEmpty()) {
            // The strip gets a snapshot copy; removal drops every entry with the matching id.
            AttachmentStrip(attachments.toList(), { id -> attachments.removeAll { it.id == id } })
            // A non-null limit means the list is already over it; the warning shows but the
            // attachments are kept, and doAction refuses to send.
            GrokOutboxPolicy.overLimit(attachments.size)?.let { limit ->
                Text(
                    L10n.agentTooManyAttachments(8, limit), modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                    color = QuanemexColors.error, fontSize = 12.sp,
                )
            }
        }

        // 键盘打开时显示状态行
        if (keyboardOpen) {
            // Up to two parts: a non-blank status text, and the mode section title when a
            // permission control exists but has no current mode.
            val stateChips = listOfNotNull(
                effectiveStatusText?.takeIf { it.isNotBlank() },
                permission?.takeIf { it.current == null }?.let { L10n.grokModeSectionTitle },
            )
            // For example, a status of "Busy" with no current mode gives "Busy · " followed by the
            // section title.
            val stateChipText = stateChips.joinToString(" · ")
            // A blank join means both parts are absent, so no chip is drawn.
            if (stateChipText.isNotBlank())
                GrokComposerStatusChip(
                    s = stateChipText,
                    control = permission,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = QuanemexDimens.spacingLG).padding(top = 8.dp, bottom = 2.dp),
                )
        }
        // The extra 8dp top padding only applies with the keyboard open, when the status chip may
        // sit directly above.
        AgentComposerSessionControls(
            title, folder,
            L10n.grokNewSession, onNewSession, onSwitcher,
            Modifier
                .fillMaxWidth()
                .padding(horizontal = QuanemexDimens.spacingLG)
                .padding(top = if (keyboardOpen) 8.dp else 0.dp),
        )
        // Receives null when the voice belongs to another owner.
        OwnedLiveVoiceIndicator(ownVoice, Modifier.padding(horizontal = 16.dp, vertical = 2.dp))

        // 语音草稿润色条
        ComposerVoicePolishCapsule(
            voiceOwner,
            voiceVm,
            voicePhase,
            ringComposer.value.text,
            remember(ringComposer) { ringComposer::setText },
        )

        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = capsuleHPad).padding(top = 4.dp, bottom = 8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .shadow(
                        9.dp, CapsuleShape,
                        ambientColor = Color.Black.copy(alpha = 0.07f),
                        spotColor = Color.Black.copy(alpha = 0.07f),
                    )
                    .clip(CapsuleShape)
                    .background(Color.White)
                    .border(0.5.dp, Color.Black.copy(alpha = 0.06f), CapsuleShape)
                    .padding(horizontal = QuanemexDimens.spacingLG, vertical = QuanemexDimens.spacingSM),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Locked mode replaces the plus button, text field, mic and action button with a
                // keyboard toggle and a talk bar.
                if (voiceLock) {
                    // 流式语音锁定态：整条区域按住说话
                    IconButton(onClick = { voiceVm.cancel(voiceOwner); voiceLock = false }, modifier = Modifier.size(34.dp)) {
                        Icon(LucideIcons.keyboard, null, Modifier.size(18.dp), QuanemexColors.textSecondary)
                    }
                    // The whole bar acts as the mic. Start is called with the lock flag true, and
                    // the release gesture is mapped by the policy before finishVoice, which gets
                    // false so a TAP cannot re-lock.
                    Box(modifier = Modifier.weight(1f).height(40.dp)
                        .pointerInputStreamingMic(
                            true,
                            { beginVoice(voicePhase, voiceVm, voiceOwner, haptic, ringComposer, true) },
                            { gesture ->
                                finishVoice(
                                    voiceVm, voiceOwner, { v -> voiceLock = v },
                                    LiveVoiceComposerPolicy.gesture(gesture, true), false,
                                )
                            },
                        ), contentAlignment = Alignment.Center) {
                        // The label and its accent colour follow the current voice phase.
                        Text(
                            holdToTalkBarLabel(voicePhase),
                            color = if (voicePhase == StreamingVoicePhase.LISTENING) QuanemexColors.accent else QuanemexColors.textSecondary,
                            fontSize = 15.sp)
                    }
                } else {
                    // Only opens the menu; the menu itself is drawn after the main Box.
                    Box(modifier = Modifier.size(34.dp).clickable { showPlusMenu = true }, contentAlignment = Alignment.Center) {
                        Icon(LucideIcons.plus, null, Modifier.size(20.dp), GrokTUITheme.textPrimary)
                    }
                    Spacer(Modifier.width(6.dp))
                    Box(modifier = Modifier.weight(1f).heightIn(min = 44.dp).padding(horizontal = 8.dp, vertical = 9.dp)) {
                        // The placeholder is drawn underneath the field in the same Box and
                        // disappears as soon as any text exists.
                        if (ringComposer.value.text.isEmpty()) Text(L10n.grokComposer, color = QuanemexColors.textTertiary, fontSize = 15.sp)
                        // The full TextFieldValue, including composition, is stored, which is what
                        // ringSendEnabled inspects.
                        BasicTextField(value = ringComposer.value,
                            onValueChange = { ringComposer.value = it },
                            modifier = Modifier.fillMaxWidth().conversationKeyboardAware().onFocusChanged { focused = it.isFocused },
                            textStyle = TextStyle(color = QuanemexColors.textPrimary, fontSize = 15.sp),
                            maxLines = 10,
                            cursorBrush = SolidColor(GrokTUITheme.accentUser))
                    }
                    // Start is called with the lock flag false; the raw gesture goes to
                    // finishVoice with true, so a short TAP cancels and switches into locked mode.
                    Box(modifier = Modifier.size(34.dp)
                        .pointerInputStreamingMic(
                            true,
                            { beginVoice(voicePhase, voiceVm, voiceOwner, haptic, ringComposer, false) },
                            { gesture -> finishVoice(voiceVm, voiceOwner, { v -> voiceLock = v }, gesture, true) },
                        ), contentAlignment = Alignment.Center) {
                        Icon(
                            LucideIcons.mic, L10n.agentMic, Modifier.size(18.dp),
                            if (voicePhase == StreamingVoicePhase.LISTENING) QuanemexColors.accent else GrokTUITheme.grayDim,
                        )
                    }
                    // The tap handler captures this composition's chrome, so it acts on the state
                    // shown at the time.
                    if (actionChrome.actionVisible) {
                        Spacer(Modifier.width(QuanemexDimens.spacingSM))
                        AgentComposerActionButton(
                            actionChrome,
                            { doAction(actionChrome, onCancel, view, onSend, attachments, ringComposer, ctx) },
                        )
                    }
                }
            }
        }
        }
    }

    // Drawn outside the Box; the menu is always expanded while the flag is set, and dismissal
    // clears the flag.
    if (showPlusMenu) {
        DropdownMenu(expanded = true, onDismissRequest = { showPlusMenu = false }) {
            RingDraftMenuItem(ringTarget, { showPlusMenu = false })
            DropdownMenuItem(text = { Text(L10n.grokAttachment) }, onClick = {
                showPlusMenu = false
                if (GrokOutboxPolicy.admit(attachments.size + uploadCount.value, 1) == 0) {
                    limitNotice(ctx)
                } else {
                    // The request asks for images only, while the launcher's contract still allows
                    // up to 8 items.
                    pickVisual.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
            })
            DropdownMenuItem(text = { Text(L10n.grokFile) }, onClick = {
                showPlusMenu = false
                if (GrokOutboxPolicy.admit(attachments.size + uploadCount.value, 1) == 0) {
                    limitNotice(ctx)
                } else {
                    // The wildcard MIME type lets the user pick any content type.
                    pickFile.launch("*/*")
                }
            })
        }
    }
}

/**
 * Replaces the text and collapses the selection at its end; the new value carries no composition.
 */
private fun MutableState<TextFieldValue>.setText(text: String) {
    value = TextFieldValue(text, TextRange(text.length))
}

private fun limitNotice(context: Context) =
    Toast.makeText(context, L10n.grokAttachmentLimit, Toast.LENGTH_SHORT).show()

/**
 * Adds one picked URI as a pending attachment and, if an upload function exists, uploads it in the
 * given scope.
 */
private fun addAttachment(
    attachments: MutableList<PendingAttachment>,
    onUpload: (suspend (String, ByteArray, String, String) -> String?)?,
    scope: CoroutineScope,
    reading: MutableState<Int>,
    context: Context,
    uri: Uri
) {
    // Checked again here because the caller's earlier count may be stale by now.
    if (GrokOutboxPolicy.admit(attachments.size + reading.value, 1) == 0) {
        limitNotice(context); return
    }
    // Incremented before launching, so a check made while this read runs already counts it.
    reading.value = reading.value + 1
    scope.launch {
        val resolver = context.contentResolver
        // Unknown types fall back to a generic binary MIME type, and a URI with no path segment is
        // named "file".
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        val name = uri.lastPathSegment ?: "file"
        // The read runs on the IO dispatcher; any exception or a null stream gives null bytes.
        val bytes = try {
            withContext(Dispatchers.IO) { resolver.openInputStream(uri)?.use { it.readBytes() } }
        } catch (e: Exception) {
            null
        }
        // Decremented once the read finishes, whether or not it succeeded, which releases the
        // reserved slot.
        reading.value = reading.value - 1
        // Failed reads, or no upload function, are dropped without adding an entry or showing any
        // notice.
        if (bytes == null || onUpload == null) return@launch
        val pending = PendingAttachment(filename = name, mediaType = mime, bytes = bytes)
        // Appended before the upload so the strip shows it at once; the list may change while
        // awaiting, so the entry is found again by id afterwards.
        attachments += pending
        try {
            val id = onUpload(pending.id, bytes, name, mime)
            val i = attachments.indexOfFirst { it.id == pending.id }
            // A null id marks the entry failed. If the entry was removed or sent in the meantime,
            // the index is -1 and the result is discarded.
            if (i >= 0) attachments[i] = attachments[i].copy(uploadedUrl = id, uploading = false, failed = id == null)
        } catch (e: Exception) {
            val i = attachments.indexOfFirst { it.id == pending.id }
            // A thrown upload error also marks the entry failed, but only if it is still in the
            // list.
            if (i >= 0) attachments[i] = attachments[i].copy(uploading = false, failed = true)
        }
    }
}

/** 仅在空闲态开始录音；成功启动时触发长按触感反馈。 */
private fun beginVoice(
    phase: StreamingVoicePhase,
    voiceVm: AgentComposeVoiceViewModel,
    owner: StreamingVoiceOwner,
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    field: MutableState<TextFieldValue>,
    voiceLock: Boolean,
): Boolean {
    if (phase != StreamingVoicePhase.IDLE) return false
    // Passes the field's current text and the lock flag to the view model; the boolean result is
    // returned to the pointer handler.
    val started = voiceVm.start(owner, field.value.text, voiceLock)
    if (started) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    return started
}

/**
 * voiceLock here means a TAP may switch into locked mode. A TAP always cancels, while HOLD stops
 * the recording.
 */
private fun finishVoice(
    voiceVm: AgentComposeVoiceViewModel,
    owner: StreamingVoiceOwner,
    onLock: (Boolean) -> Unit,
    gesture: StreamingVoiceGesture,
    voiceLock: Boolean,
) {
    when (gesture) {
        StreamingVoiceGesture.CANCEL -> voiceVm.cancel(owner)
        StreamingVoiceGesture.TAP -> { voiceVm.cancel(owner); if (voiceLock) onLock(true) }
        StreamingVoiceGesture.HOLD -> voiceVm.stop(owner)
    }
}

/**
 * Performs the Tap kind chosen by the action policy.
 */
private fun doAction(
    policy: AgentComposerActionPolicy.Chrome,
    onCancel: () -> Unit,
    view: View, onSend: (String, List<PendingAttachment>) -> Unit,
    attachments: MutableList<PendingAttachment>, textField: MutableState<TextFieldValue>, ctx: Context
) {
    when (policy.tap) {
        AgentComposerActionPolicy.Tap.NONE -> Unit
        AgentComposerActionPolicy.Tap.STOP -> onCancel()
        AgentComposerActionPolicy.Tap.PLAY_CONTINUE -> {
            // Sends the policy's continue prompt in the language that L10n.isZh selects, with no
            // attachments.
            Haptics.light(view); onSend(AgentComposerActionPolicy.continuePrompt(L10n.isZh()), emptyList())
        }
        AgentComposerActionPolicy.Tap.SEND -> {
            // The text is trimmed and the attachments are snapshotted before anything is cleared.
            val text = textField.value.text.trim()
            val files = attachments.toList()
            if (!GrokOutboxPolicy.hasContent(text, files.size)) return
            // Over the limit, the user gets a toast and nothing is cleared or sent.
            GrokOutboxPolicy.overLimit(files.size)?.let {
                Toast.makeText(ctx, L10n.agentTooManyAttachments(8, it), Toast.LENGTH_SHORT).show()
                return
            }
            Haptics.light(view)
            // Clearing happens before onSend, which receives the snapshot, so clearing does not
            // empty what is sent.
            textField.setText("")
            attachments.clear()
            onSend(text, files)
        }
    }
}

/**
 * Any mode other than the two named ones shows the ask title.
 */
private fun grokPermissionTitle(mode: String): String = when (mode) {
    "always-approve" -> L10n.grokModeAlwaysApprove
    "auto" -> L10n.grokModeAuto
    else -> L10n.grokModeAsk
}

/**
 * Unknown modes fall back to the ask description as well, which keeps the title and detail
 * consistent.
 */
private fun grokPermissionDetail(mode: String): String = when (mode) {
    "always-approve" -> L10n.grokModeAlwaysApproveDesc
    "auto" -> L10n.grokModeAutoDesc
    else -> L10n.grokModeAskDesc
}

/** 底部状态胶囊；有权限控件且未在切换时，点击展开模式菜单。 */
@Composable
private fun GrokComposerStatusChip(s: String, control: GrokComposerPermissionControl?, modifier: Modifier = Modifier) {
    // Local open state of the mode menu; it is only set by a tap while the control is not
    // switching.
    var modeMenu by remember { mutableStateOf(false) }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Row(modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(Color.White.copy(alpha = 0.55f))
            .then(if (control != null && !control.switching) Modifier.clickable { modeMenu = true } else Modifier)
            .alpha(if (control?.switching == true) 0.55f else 1f)
            .padding(horizontal = 12.dp)
            .semantics { contentDescription = "${L10n.grokModeSectionTitle}: $s" },
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // Shrinkable weight without fill keeps short text centred and lets long text ellipsize
            // on one line.
            Text(
                text = s,
                color = QuanemexColors.textSecondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f, fill = false),
                fontFamily = FontFamily.Monospace,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The chevron appears whenever a control exists, even while a switch is in progress.
            control?.let { Spacer(Modifier.width(6.dp)); Icon(LucideIcons.chevronsUpDown, null, Modifier.size(12.dp), QuanemexColors.textSecondary) }
        }
        control?.let { c ->
            DropdownMenu(expanded = modeMenu, onDismissRequest = { modeMenu = false }) {
                // One item per mode, each showing its title and detail. The current mode gets a
                // check, and selecting closes the menu before calling onSelect.
                c.modes.forEach { mode -> DropdownMenuItem(
                    text = {
                        Column {
                            Text(grokPermissionTitle(mode), fontSize = 14.sp)
                            Text(
                                grokPermissionDetail(mode),
                                fontSize = 12.sp,
                                color = QuanemexColors.textSecondary,
                            )
                        }
                    },
                    onClick = { modeMenu = false; c.onSelect(mode) },
                    trailingIcon = { if (mode == c.current) Icon(LucideIcons.check, null, Modifier.size(16.dp)) }
                ) }
            }
        }
    }
}
