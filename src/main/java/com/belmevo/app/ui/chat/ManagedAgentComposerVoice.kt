/*
 * Builds the mic bar of an agent chat composer. It links a per-session take object, a shared voice
 * view model and the host's draft. A pointer gesture starts capture after checking host state and
 * microphone permission. From then on, the view-model state that belongs to this composable's
 * owner sets the phase, copies live text into the draft, and offers a recovery button when a
 * finished transcript could not be copied. Completions either send the transcript through the host
 * or add it to the draft. Identity changes, lifecycle stop and disposal cancel the active owner
 * and report the bar as inactive.
 */
package com.belmevo.app.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.belmevo.app.voice.LiveVoiceCompletionEffect
import com.belmevo.app.voice.LiveVoiceComposerPolicy
import com.belmevo.app.voice.OwnedLiveVoiceIndicator
import com.belmevo.app.voice.StreamingTranscriptAccumulator
import com.belmevo.app.voice.StreamingVoiceGesture
import com.belmevo.app.voice.StreamingVoiceOwner
import com.belmevo.app.voice.StreamingVoicePhase
import com.belmevo.app.voice.pointerInputStreamingMic
import kotlinx.coroutines.launch

/**
 * Returns the Chinese text when L10n reports Chinese, otherwise the English text; the caller
 * builds both strings either way.
 */
private fun voiceCopy(zh: String, en: String): String = if (L10n.isZh()) zh else en

/**
 * onActiveChange receives true when a capture starts and false whenever capture is cancelled,
 * reset or back in the IDLE phase.
 */
@Composable
fun ManagedAgentComposerVoice(
    host: ManagedAgentVoiceHost,
    onActiveChange: (Boolean) -> Unit,
    voice: AgentComposeVoiceViewModel = hiltViewModel(),
) {
    val identity = host.identity
    // The take, owner, voice mode and recovered speech are keyed on engine and session key, so
    // switching either starts them fresh.
    val take = remember(host.engine, host.sessionKey) { ManagedAgentVoiceTake(host.engine) }
    var owner by remember(host.engine, host.sessionKey) { mutableStateOf<StreamingVoiceOwner?>(null) }
    var voiceMode by remember(host.engine, host.sessionKey) { mutableStateOf(false) }
    var recoveredSpeech by remember(host.engine, host.sessionKey) { mutableStateOf<String?>(null) }

    val voiceState by voice.state.collectAsState()
    // Shared state counts only when its owner matches ours. With no owner, or another composer's
    // owner, ownVoice is null and phase reads IDLE.
    val ownVoice = voiceState.takeIf { owner != null && it.owner == owner }
    val phase = ownVoice?.phase ?: StreamingVoicePhase.IDLE

    // Callbacks that outlive a composition (permission result, completion handlers, dispose) read
    // these values to see the current host and owner, not the ones captured at first composition.
    val latestHost by rememberUpdatedState(host)
    val latestOwner by rememberUpdatedState(owner)
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Holds the identity a permission request was made for. A grant turns on voice mode only if
    // that identity is still current, and it does not start a capture.
    var permissionTarget by remember { mutableStateOf<String?>(null) }
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (permissionTarget == latestHost.currentIdentity() && granted) voiceMode = true
        permissionTarget = null
        if (!granted) Toast.makeText(context, L10n.voiceNoPermission, Toast.LENGTH_SHORT).show()
    }

    // With restoreDraft, take.cancel works out the draft to restore against the current identity.
    // Without it, the take is simply cleared. The owner is dropped before voice.cancel, and the
    // restored draft is written under the identity this composition holds.
    fun cancelCapture(restoreDraft: Boolean) {
        val activeOwner = owner
        val currentDraft = host.currentDraft()
        val restored = if (restoreDraft) take.cancel(host.currentIdentity(), currentDraft) else null
        if (!restoreDraft) take.clear()
        owner = null
        recoveredSpeech = null
        if (activeOwner != null) voice.cancel(activeOwner)
        if (restored != null) host.applyDraft(restored, identity, currentDraft)
        onActiveChange(false)
    }

    // Returns whether capture started. It returns false if the host cannot dictate, a phase other
    // than IDLE is running, or the composed identity is stale. A missing permission starts a
    // request and also returns false, so the user must press again after granting.
    fun beginCapture(): Boolean {
        if (!host.canDictate || phase != StreamingVoicePhase.IDLE || identity != host.currentIdentity()) return false
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionTarget = identity
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
            return false
        }
        val currentDraft = host.currentDraft()
        // A null from take.begin aborts. If voice.start refuses, the take is cleared so it does
        // not keep ownership with no recording behind it.
        val started = take.begin(identity, host.accountId, host.sessionKey, currentDraft) ?: return false
        if (!voice.start(started, currentDraft, voiceMode)) {
            take.clear()
            Toast.makeText(
                context,
                voiceCopy(
                    "\u9ea6\u514b\u98ce\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u5148\u7ed3\u675f\u5176\u4ed6\u5f55\u97f3\u540e\u91cd\u8bd5",
                    "The microphone is unavailable. Finish other recording, then try again.",
                ),
                Toast.LENGTH_SHORT,
            ).show()
            return false
        }
        // Owner is set only after the view model has accepted the start, so ownVoice starts
        // matching from here.
        owner = started
        recoveredSpeech = null
        onActiveChange(true)
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        return true
    }

    // The policy maps the raw gesture and voice mode to one action. CANCEL and TAP both restore
    // the draft, and TAP also switches to voice mode. HOLD only stops the view model and keeps the
    // owner so its completion can still arrive.
    fun finishCapture(gesture: StreamingVoiceGesture) {
        when (LiveVoiceComposerPolicy.gesture(gesture, voiceMode)) {
            StreamingVoiceGesture.CANCEL -> cancelCapture(true)
            StreamingVoiceGesture.TAP -> {
                cancelCapture(true)
                voiceMode = true
            }
            StreamingVoiceGesture.HOLD -> {
                val activeOwner = owner
                if (activeOwner != null) voice.stop(activeOwner)
            }
        }
    }

    // Appends the transcript through joinDraft. Voice mode is left only when the host accepts the
    // write.
    fun keepInDraft(transcript: String, targetIdentity: String) {
        val currentDraft = latestHost.currentDraft()
        if (latestHost.applyDraft(StreamingTranscriptAccumulator.joinDraft(currentDraft, transcript), targetIdentity, currentDraft)) {
            voiceMode = false
        }
    }

    // Also runs at first composition. On each identity change it cancels any owner and clears all
    // capture state.
    LaunchedEffect(identity) {
        owner?.let { voice.cancel(it) }
        owner = null
        take.clear()
        recoveredSpeech = null
        onActiveChange(false)
    }

    // Mirror the live transcript into the draft; keep a finished transcript for recovery if it could not be projected.
    LaunchedEffect(owner, ownVoice?.liveDraft, ownVoice?.phase) {
        // Projection is tried on every change of owner, live draft or phase. A finished transcript
        // is kept for recovery only if the owner is still the latest one and the host identity has
        // not moved.
        val activeOwner = owner ?: return@LaunchedEffect
        val state = ownVoice ?: return@LaunchedEffect
        val liveDraft = state.liveDraft ?: return@LaunchedEffect
        val currentIdentity = host.currentIdentity()
        val currentDraft = host.currentDraft()
        val projected = take.project(currentIdentity, activeOwner, currentDraft, liveDraft, host.mutationPending())
        if (projected != null) {
            host.applyDraft(projected, currentIdentity, currentDraft)
        } else if (state.phase == StreamingVoicePhase.IDLE) {
            val finalTranscript = state.finalTranscript
            if (!finalTranscript.isNullOrBlank() && activeOwner == latestOwner && latestHost.identity == identity) {
                recoveredSpeech = state.finalTranscript
            }
        }
    }

    // Runs once at start with IDLE, which reports false, and again on each phase change.
    LaunchedEffect(phase) { onActiveChange(phase != StreamingVoicePhase.IDLE) }
    val scope = rememberCoroutineScope()

    // Registered only while an owner exists. The transcript handler returns false once the take no
    // longer owns the current identity. Otherwise it releases the take and owner before sending,
    // and puts the text in the draft if sending is not allowed.
    owner?.let { activeOwner ->
        LiveVoiceCompletionEffect(
            activeOwner,
            voice.completions,
            { transcript: String ->
                val currentIdentity = latestHost.currentIdentity()
                if (!take.owns(currentIdentity, activeOwner)) {
                    false
                } else {
                    take.clear()
                    owner = null
                    if (!latestHost.canSendTake()) {
                        keepInDraft(transcript, currentIdentity)
                    } else {
                        // sendTake suspends, so it runs in the composition scope. currentIdentity
                        // is captured before launch, so a KEEP_IN_DRAFT result writes to the
                        // identity that was current at completion.
                        scope.launch {
                            if (latestHost.sendTake(transcript) == ManagedAgentVoiceSend.Result.KEEP_IN_DRAFT) keepInDraft(transcript, currentIdentity)
                        }
                    }
                    true
                }
            },
            { draft: String ->
                val currentIdentity = latestHost.currentIdentity()
                // The draft handler applies the finished draft only while the take still owns the
                // current identity. It leaves voice mode only if the host accepts the draft.
                if (take.owns(currentIdentity, activeOwner)) {
                    val currentDraft = latestHost.currentDraft()
                    take.clear()
                    owner = null
                    if (latestHost.applyDraft(draft, currentIdentity, currentDraft)) voiceMode = false
                }
            },
        )
    }

    // Re-registered whenever owner, identity or lifecycle owner changes. ON_STOP cancels the owner
    // captured at registration. onDispose cancels only if that owner is still the latest one, so
    // an owner change alone does not cancel it twice.
    DisposableEffect(owner, identity, lifecycleOwner) {
        val activeOwner = owner
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                if (activeOwner != null) voice.cancel(activeOwner)
                onActiveChange(false)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            if (activeOwner != null && latestOwner == activeOwner) {
                voice.cancel(activeOwner)
                onActiveChange(false)
            }
        }
    }

    // Notices are collected for as long as this view model instance stays the same.
    LaunchedEffect(voice) {
        voice.notices.collect(VoiceNoticeCollector(context))
    }

    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        OwnedLiveVoiceIndicator(ownVoice)
        // The polish capsule shows only while the take owns the composed identity. Its edits pass
        // through take.project like live text and are dropped when projection returns null.
        owner?.takeIf { take.owns(identity, it) }?.let { activeOwner ->
            ComposerVoicePolishCapsule(
                activeOwner,
                voice,
                phase,
                host.draft,
                { value: String ->
                    val currentIdentity = host.currentIdentity()
                    val currentDraft = host.currentDraft()
                    val projected = take.project(currentIdentity, activeOwner, currentDraft, value, host.mutationPending())
                    if (projected != null) host.applyDraft(projected, currentIdentity, currentDraft)
                },
            )
        }
        // The recovered text is applied only if an owner still exists, the take owns the current
        // identity and the host accepts the joined draft. If not, the button stays.
        recoveredSpeech?.let { speech ->
            TextButton(onClick = {
                val activeOwner = owner
                val currentIdentity = host.currentIdentity()
                val currentDraft = host.currentDraft()
                if (activeOwner != null && take.owns(currentIdentity, activeOwner) &&
                    host.applyDraft(StreamingTranscriptAccumulator.joinDraft(currentDraft, speech), currentIdentity, currentDraft)
                ) {
                    recoveredSpeech = null
                    take.clear()
                    owner = null
                }
            }) {
                Text(voiceCopy("\u4f7f\u7528\u8bc6\u522b\u5185\u5bb9", "Use recovered speech"))
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (voiceMode) {
                IconButton(onClick = {
                    cancelCapture(false)
                    voiceMode = false
                }) {
                    Icon(Icons.Default.Close, contentDescription = voiceCopy("\u9000\u51fa\u8bed\u97f3", "Exit voice input"))
                }
            }
            // The mic gesture is disabled while the host cannot dictate and during RECOGNIZING, so
            // no new press can start during recognition.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .pointerInputStreamingMic(host.canDictate && phase != StreamingVoicePhase.RECOGNIZING, ::beginCapture, ::finishCapture),
                contentAlignment = Alignment.Center,
            ) {
                if (voiceMode) {
                    Text(if (phase == StreamingVoicePhase.LISTENING) L10n.voiceReleaseToSend else L10n.holdToTalk)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Mic, L10n.chatVoice)
                        Spacer(Modifier.width(6.dp))
                        Text(voiceCopy("\u6309\u4f4f\u8f6c\u5199\uff0c\u8f7b\u70b9\u5207\u6362\u8bed\u97f3\u680f", "Hold to dictate; tap for voice input"))
                    }
                }
            }
            // Shown in every phase except IDLE; cancelling here restores the draft.
            if (phase != StreamingVoicePhase.IDLE) {
                TextButton(onClick = { cancelCapture(true) }) {
                    Text(voiceCopy("\u53d6\u6d88", "Cancel"))
                }
            }
        }
        // The hint appears only in voice mode, where releasing sends and sliding up cancels.
        if (voiceMode) {
            Text(
                voiceCopy("\u677e\u5f00\u53d1\u9001\uff1b\u4e0a\u6ed1\u53ef\u53d6\u6d88", "Release to send; slide up to cancel"),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
