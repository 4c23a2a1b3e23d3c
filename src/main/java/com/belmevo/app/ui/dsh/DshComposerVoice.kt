/*
 * Runs a hold-to-talk dictation control that streams live speech into the composer draft held by
 * DshStore. The composable keeps an owner token, a recovered transcript and a voice-mode flag for
 * each draft scope, and begin, finish and cancel change these and the view model in response to
 * mic gestures. While the owned session runs, its live text is projected into the store; a
 * completion either sends the transcript or joins it onto the draft. A control-scope change,
 * ON_STOP or cancel ends the session. Each store write passes the identity and the draft it read,
 * and callers act on its Boolean result.
 */
package com.belmevo.app.ui.dsh

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belmevo.app.ui.cc.AgentComposeVoiceViewModel
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.ComposerVoicePolishCapsule
import com.belmevo.app.voice.LiveVoiceComposerPolicy
import com.belmevo.app.voice.LiveVoiceCompletionEffect
import com.belmevo.app.voice.OwnedLiveVoiceIndicator
import com.belmevo.app.voice.StreamingTranscriptAccumulator
import com.belmevo.app.voice.StreamingVoiceGesture
import com.belmevo.app.voice.StreamingVoiceOwner
import com.belmevo.app.voice.StreamingVoicePhase
import com.belmevo.app.voice.pointerInputStreamingMic
import kotlinx.coroutines.launch

/** Compact live dictation control for the product composer. */
@Composable fun DshComposerVoice(
    store: DshStore,
    onActiveChange: (Boolean) -> Unit,
    voice: AgentComposeVoiceViewModel = hiltViewModel(),
) {
    val state by store.state.collectAsState()
    val controlScope = store.controlScope
    val draftScope = state.draftScope
    // Keyed on draftScope, so moving to another draft scope starts with a fresh draft helper, no
    // owner, no recovered text and voice mode off.
    val draft = remember(draftScope) {
        DshComposerVoiceDraft()
    }
    val owner = remember(draftScope) { mutableStateOf<StreamingVoiceOwner?>(null) }
    val recovered = remember(draftScope) { mutableStateOf<String?>(null) }
    val voiceMode = remember(draftScope) { mutableStateOf(false) }
    val observed by voice.state.collectAsState()
    // own is non-null only while the view model's observed session belongs to this composable's
    // owner; anyone else's session is seen here as IDLE.
    val own = owner.value?.takeIf { observed.owner == it }?.let { observed }
    val phase = own?.phase ?: StreamingVoicePhase.IDLE
    // rememberUpdatedState lets long-running effects compare against the newest scope and owner
    // instead of the values captured when they launched.
    val latestScope = rememberUpdatedState(controlScope)
    val latestOwner = rememberUpdatedState(owner.value)
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val lifecycle = LocalLifecycleOwner.current
    // Records which control scope asked for the microphone. A grant arriving after the scope has
    // changed then does not switch voice mode on.
    val pendingPermission = remember { mutableStateOf<DshCommandIdentity?>(null) }
    // The pending identity is cleared on every result. A denial always shows the toast, whichever
    // scope asked.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (pendingPermission.value == store.controlScope && granted) voiceMode.value = true
        pendingPermission.value = null
        if (!granted) Toast.makeText(context, L10n.voiceNoPermission, Toast.LENGTH_SHORT).show()
    }

    // Runs on first composition and on every control-scope change: it cancels any owned session,
    // drops the helper's state and the recovered text, and reports inactive.
    LaunchedEffect(controlScope) {
        owner.value?.let(voice::cancel)
        owner.value = null
        draft.clear()
        recovered.value = null
        onActiveChange(false)
    }
    // Restarts whenever the owner, the live draft or the phase changes. If project yields text, it
    // is written to the store; if project yields null once the phase is IDLE, a non-blank final
    // transcript is kept for recovery. Example: owner A is IDLE, finalTranscript is "hello" and
    // project returns null, so recovered becomes "hello" and the keep-as-draft button appears.
    LaunchedEffect(owner.value, own?.liveDraft, own?.phase) {
        val active = owner.value ?: return@LaunchedEffect
        val ownVoice = own ?: return@LaunchedEffect
        val liveText = ownVoice.liveDraft ?: return@LaunchedEffect
        val currentScope = store.controlScope
        // Reads store.state.value rather than the collected state so the projection works on the
        // freshest draft and busy flag.
        val currentDraft = store.state.value.draft
        val next = draft.project(
            currentScope,
            active,
            currentDraft,
            liveText,
            store.state.value.busy,
        )
        if (next != null) {
            store.composerVoiceDraft(next, currentScope, currentDraft)
        } else if (ownVoice.phase == StreamingVoicePhase.IDLE) {
            val transcript = ownVoice.finalTranscript
            // A stale owner or scope must not recover its transcript into the new draft.
            if (!transcript.isNullOrBlank() && active == latestOwner.value && latestScope.value == controlScope) {
                recovered.value = transcript
            }
        }
    }
    // Any phase other than IDLE, such as LISTENING or RECOGNIZING, counts as active.
    LaunchedEffect(phase) { onActiveChange(phase != StreamingVoicePhase.IDLE) }
    val scope = rememberCoroutineScope()
    // The completion effect exists only while an owner is set, and it is recreated for each new
    // owner.
    owner.value?.let { active ->
        LiveVoiceCompletionEffect(
            active,
            voice.completions,
            { transcript ->
                val currentScope = store.controlScope
                // Returns false without touching anything when the helper no longer owns this
                // scope and owner. Otherwise owner and helper are cleared first, so the live-draft
                // effect stops projecting before the transcript is used.
                if (!draft.owns(currentScope, active)) false else {
                    draft.clear(); owner.value = null
                    // The transcript is sent only when the store can act and is not busy;
                    // otherwise it is joined onto the draft.
                    if (store.state.value.canAct && !store.state.value.busy) {
                        scope.launch { sendVoiceTranscript(store, transcript, currentScope, voiceMode) }
                    } else {
                        keepInDraft(store, voiceMode, transcript, currentScope)
                    }
                    true
                }
            },
            { fallback ->
                val currentScope = store.controlScope
                // The fallback text replaces the draft only for the owning scope, and voice mode
                // is left only if the store accepts the write.
                if (draft.owns(currentScope, active)) {
                    val currentDraft = store.state.value.draft
                    draft.clear(); owner.value = null
                    if (store.composerVoiceDraft(fallback, currentScope, currentDraft)) voiceMode.value = false
                }
            },
        )
    }
    // The observer captures the owner current at registration and is re-registered when the owner,
    // scope or lifecycle changes. ON_STOP cancels that session but leaves owner.value set.
    DisposableEffect(owner.value, controlScope, lifecycle) {
        val activeOwner = owner.value
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                activeOwner?.let(voice::cancel)
                onActiveChange(false)
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
    // Notices are collected for as long as this view-model instance stays the same.
    LaunchedEffect(voice) {
        voice.notices.collect(VoiceNoticeCollector(context))
    }

    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        OwnedLiveVoiceIndicator(own)
        // The polish capsule shows only while the helper owns the current owner in this scope; its
        // candidates go through the same project-and-write path as live text.
        owner.value?.takeIf { draft.owns(controlScope, it) }?.let { active ->
            ComposerVoicePolishCapsule(
                active, voice, phase, state.draft,
                { candidate ->
                    val currentScope = store.controlScope
                    val currentDraft = store.state.value.draft
                    draft.project(currentScope, active, currentDraft, candidate, store.state.value.busy)
                        ?.let { store.composerVoiceDraft(it, currentScope, currentDraft) }
                },
            )
        }
        recovered.value?.let {
            // Needs a live owner that the helper still owns. Recovered text, helper and owner are
            // cleared only when the store accepts the joined draft; otherwise the button stays.
            TextButton({
                val active = owner.value
                val currentScope = store.controlScope
                val currentDraft = store.state.value.draft
                if (active != null && draft.owns(currentScope, active) &&
                    store.composerVoiceDraft(
                        StreamingTranscriptAccumulator.joinDraft(currentDraft, it),
                        currentScope,
                        currentDraft,
                    )
                ) {
                    recovered.value = null; draft.clear(); owner.value = null
                }
            }) { Text(copy("保留为草稿", "Keep as draft"), maxLines = 1) }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (voiceMode.value) {
                // Leaving voice mode through close cancels without restoring the draft:
                // restoreDraft is false, so the helper is simply cleared.
                IconButton({
                    cancel(store, draft, voice, controlScope, onActiveChange, owner, recovered, false)
                    voiceMode.value = false
                }) { Icon(Icons.Default.Close, L10n.cancel) }
            }
            // The mic needs a draft scope and is disabled during RECOGNIZING, but it stays enabled
            // while LISTENING.
            val enabled = draftScope != null && phase != StreamingVoicePhase.RECOGNIZING
            Box(
                Modifier.weight(1f).heightIn(min = 48.dp)
                    .pointerInputStreamingMic(
                        enabled,
                        {
                            // begin's Boolean result is handed back to the gesture handler.
                            begin(draftScope, phase, controlScope, store, context, permission, draft, voice,
                                onActiveChange, haptic, pendingPermission, voiceMode, owner, recovered)
                        },
                        { gesture ->
                            finish(voice, voiceMode, store, draft, controlScope,
                                onActiveChange, owner, recovered, gesture)
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (voiceMode.value) Text(
                    if (phase == StreamingVoicePhase.LISTENING) L10n.voiceReleaseToSend else L10n.holdToTalk,
                )
                else Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Mic, L10n.chatVoice)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        copy("按住转写，轻点切换语音栏", "Hold to dictate; tap for voice input"),
                    )
                }
            }
            if (phase != StreamingVoicePhase.IDLE) {
                TextButton({
                    cancel(store, draft, voice, controlScope, onActiveChange, owner, recovered, true)
                }) { Text(L10n.cancel, maxLines = 1) }
            }
        }
        if (voiceMode.value) Text(
            copy("松开发送；上滑可取消", "Release to send; slide up to cancel"),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Captures the owner before nulling it, so the view model still cancels the right session. With
 * restoreDraft, draft.cancel computes the text to put back from the live control scope, and the
 * write is tagged with the caller's identity. A null result writes nothing.
 */
private fun cancel(
    store: DshStore, draft: DshComposerVoiceDraft, model: AgentComposeVoiceViewModel,
    identity: DshCommandIdentity,
    onActiveChange: (Boolean) -> Unit, owner: MutableState<StreamingVoiceOwner?>,
    recovered: MutableState<String?>,
    restoreDraft: Boolean,
) {
    val active = owner.value
    val currentDraft = store.state.value.draft
    val next = if (restoreDraft) draft.cancel(store.controlScope, currentDraft) else null
    // Without restore, only the helper is cleared and the store draft is left as it is.
    if (!restoreDraft) draft.clear()
    owner.value = null
    recovered.value = null
    active?.let(model::cancel)
    next?.let { store.composerVoiceDraft(it, identity, currentDraft) }
    onActiveChange(false)
}

/**
 * Returns false with no side effects unless a scope exists, the phase is IDLE and the identity
 * still matches the store. A missing RECORD_AUDIO grant records the pending identity and launches
 * the request, also returning false. A null owner from draft.begin, or a failed model.start,
 * likewise returns false; the latter clears the helper and shows a toast.
 */
private fun begin(
    scope: DshDraftScope?, phase: StreamingVoicePhase, identity: DshCommandIdentity,
    store: DshStore, context: Context, permission: ManagedActivityResultLauncher<String, Boolean>,
    draft: DshComposerVoiceDraft, model: AgentComposeVoiceViewModel,
    onActiveChange: (Boolean) -> Unit,
    haptic: HapticFeedback,
    pending: MutableState<DshCommandIdentity?>,
    voiceMode: MutableState<Boolean>,
    owner: MutableState<StreamingVoiceOwner?>,
    recovered: MutableState<String?>,
) = if (scope == null || phase != StreamingVoicePhase.IDLE || identity != store.controlScope) false
else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED
) { pending.value = identity; permission.launch(Manifest.permission.RECORD_AUDIO); false }
else {
    val currentDraft = store.state.value.draft
    val active = draft.begin(identity, currentDraft)
    if (active == null) false
    else if (!model.start(active, currentDraft, voiceMode.value)) {
        draft.clear()
        Toast.makeText(context, copy("麦克风暂不可用，请先结束其他录音后重试",
            "The microphone is unavailable. Finish other recording, then try again."), Toast.LENGTH_SHORT).show()
        false
    } else {
        // Owner, recovered text, the active callback and haptics change only after the session has
        // really started.
        owner.value = active; recovered.value = null; onActiveChange(true)
        haptic.performHapticFeedback(HapticFeedbackType.LongPress); true
    }
}

/**
 * LiveVoiceComposerPolicy maps the raw gesture together with voice mode to the effective one.
 * CANCEL cancels and restores. TAP does the same and then enters voice mode. HOLD stops the owned
 * session so the completion effect receives its transcript, and does nothing when no owner is set.
 */
private fun finish(
    model: AgentComposeVoiceViewModel, voiceMode: MutableState<Boolean>,
    store: DshStore, draft: DshComposerVoiceDraft,
    identity: DshCommandIdentity,
    onActiveChange: (Boolean) -> Unit, owner: MutableState<StreamingVoiceOwner?>,
    recovered: MutableState<String?>,
    gesture: StreamingVoiceGesture,
) = when (LiveVoiceComposerPolicy.gesture(gesture, voiceMode.value)) {
    StreamingVoiceGesture.CANCEL -> cancel(store, draft, model, identity, onActiveChange, owner, recovered, true)
    StreamingVoiceGesture.TAP -> { cancel(store, draft, model, identity, onActiveChange, owner, recovered, true); voiceMode.value = true }
    StreamingVoiceGesture.HOLD -> owner.value?.let(model::stop)
}

/** Joins the transcript onto the current draft and leaves voice mode when the store accepts it. */
internal fun keepInDraft(
    store: DshStore,
    voiceMode: MutableState<Boolean>,
    transcript: String,
    identity: DshCommandIdentity,
) {
    // The draft read here is passed as the base of the write, and voice mode stays on if the store
    // rejects it.
    val current = store.state.value.draft
    if (store.composerVoiceDraft(StreamingTranscriptAccumulator.joinDraft(current, transcript), identity, current)) {
        voiceMode.value = false
    }
}
