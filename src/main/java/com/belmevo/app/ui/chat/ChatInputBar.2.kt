package com.belmevo.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belmevo.app.R
import com.belmevo.app.ring.RingConversation
import com.belmevo.app.ring.RingDraftMenuItem
import com.belmevo.app.ui.cc.AgentComposeVoiceViewModel
import com.belmevo.app.ui.theme.BelmevoTheme
import com.belmevo.app.util.Haptics
import com.belmevo.app.voice.LiveVoiceComposerPolicy
import com.belmevo.app.voice.StreamingVoiceGesture
import com.belmevo.app.voice.StreamingVoiceOwner
import com.belmevo.app.voice.StreamingVoicePhase

/**
 * wireValue is the lowercase string form of each agent id.
 */
private enum class PreferredMacAgentId(
    val wireValue: String,
) {
    CLAUDE("claude"),
    CODEX("codex"),
    OPENCLAW("openclaw"),
    SUBCLAW("subclaw"),
}

@Composable
private fun agentLabelFor(agentId: PreferredMacAgentId): String =
    when (agentId) {
        PreferredMacAgentId.CLAUDE -> stringResource(R.string.label_claude_final_fix)
        PreferredMacAgentId.CODEX -> stringResource(R.string.label_codex_final_fix)
        PreferredMacAgentId.OPENCLAW -> stringResource(R.string.label_openclaw_final_fix)
        PreferredMacAgentId.SUBCLAW -> stringResource(R.string.label_subclaw_final_fix)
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
    val view = LocalView.current
    val haptic = LocalHapticFeedback.current
    val lifecycleOwner = LocalLifecycleOwner.current

    var liveVoiceOpen by remember { mutableStateOf(false) }

    // Keyed on onVoiceDraft so a new callback gets a fresh wrapper; the panel closes after the
    // draft is delivered.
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
        // Disposal also cancels, so leaving composition or changing any key abandons capture even
        // without ON_STOP.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            voiceViewModel.cancel(voiceOwner)
        }
    }

    fun beginVoice(live: Boolean): Boolean {
        // Capture starts only for a valid owner while idle; otherwise the press is ignored and
        // false is returned.
        if (voiceOwner.isValid && voicePhase == StreamingVoicePhase.IDLE) {
            val started = voiceViewModel.start(voiceOwner, text, live)
            if (started) {
                // The haptic fires only when the view model reports that capture actually started.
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
            // Only a completed hold stops normally and keeps the dictated result.
            StreamingVoiceGesture.HOLD -> voiceViewModel.stop(voiceOwner)
        }
    }

    // Seeded from text only on first composition; after that it changes through typing or
    // onTranscript, and the cursor starts at the end.
    var textFieldValue by remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }

    // Remembered once, this lambda reads textFieldValue on every call, so the panel always sees
    // the latest text without being handed a new lambda.
    val currentText = remember { { textFieldValue.text } }
    val onTranscript = remember(onTextChange) {
        { value: String ->
            textFieldValue = TextFieldValue(value, TextRange(value.length))
            onTextChange(value)
        }
    }

    var plusMenuExpanded by remember { mutableStateOf(false) }

    fun onValueChange(value: TextFieldValue) {
        textFieldValue = value
        // Cursor or selection moves keep the same text, so they update local state without calling
        // onTextChange.
        if (value.text != text) {
            onTextChange(value.text)
        }
    }

    // Whitespace-only text cannot be sent; doSend also trims before handing the text on.
    val canSend = textFieldValue.text.isNotBlank()

    fun doSend() {
        if (!canSend) {
            return
        }
        Haptics.light(view)
        onSendText(textFieldValue.text.trim())
    }

    var inputFocused by remember { mutableStateOf(false) }

    Column(modifier = modifier.fillMaxWidth()) {
        if (liveVoiceOpen) {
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
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_attach_files)) },
                            onClick = {
                                plusMenuExpanded = false
                                onAttachFiles()
                            },
                            enabled = attachmentsAllowed,
                        )
                        // The ring entry gets a callback that collapses the menu.
                        RingDraftMenuItem(ringConversation, { plusMenuExpanded = false })
                    }
                }
                TextField(
                    value = textFieldValue,
                    onValueChange = { onValueChange(it) },
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged { inputFocused = it.isFocused },
                )
                // While the field is focused, the send button stays visible but disabled for blank
                // text, and the mic shows only when the field is unfocused and blank.
                if (canSend || inputFocused) {
                    IconButton(onClick = { doSend() }, enabled = canSend) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                    }
                } else {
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

@Composable
private fun FastClawComposerSessionCard(
    title: String,
    folder: String,
    newSessionLabel: String,
    onNewSession: () -> Unit,
    onOpenSwitcher: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Forwards every argument unchanged, including modifier.
    AgentComposerSessionControls(
        title,
        folder,
        newSessionLabel,
        onNewSession,
        onOpenSwitcher,
        modifier,
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFF5F7FA)
@Composable
private fun FastClawComposerSessionCardPreview() {
    BelmevoTheme {
        FastClawComposerSessionCard(
            title = "Claude Code",
            folder = "/Users/example/Documents/FastClaw",
            newSessionLabel = "New",
            onNewSession = {},
            onOpenSwitcher = {},
        )
    }
}
