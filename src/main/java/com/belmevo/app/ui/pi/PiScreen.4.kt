package com.belmevo.app.ui.pi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.chat.ManagedAgentComposerVoice
import com.belmevo.app.ui.chat.ManagedAgentTranscriptItem
import com.belmevo.app.ui.chat.ManagedAgentTranscriptRole
import com.belmevo.app.ui.chat.ManagedAgentTranscriptRow
import com.belmevo.app.ui.chat.ManagedAgentVoiceHost
import com.belmevo.app.ui.kimi.KimiDraftScope
import com.belmevo.app.ui.share.ManagedShareNewDraft
import org.json.JSONObject

@Composable
private fun VoiceHostSection(controlScope: String, store: PiStore, scope: KimiDraftScope?, voiceActive: MutableState<Boolean>, state: State<PiState>) {
    val accountId = store.accountId
    val voiceTargetId = store.voiceTargetId
    val canVoice = scope != null && state.value.ref != null
    val draft = state.value.draft
        // These lambdas read the store when called rather than capturing values from this
        // composition. Keying on the store keeps their identity stable across recompositions.
        val getControlScope = remember(store) { { store.controlScope } }
        val getDraft = remember(store) { { store.state.value.draft } }
        val getBusy = remember(store) { { store.state.value.busy } }
        val sendText = remember(store) { store::sendText }
        // Sending also needs a ref, matching the ref check in canVoice.
        val getCanSend = remember(store) { { store.state.value.canSend && store.state.value.ref != null } }
        // Draft updates from voice input are dropped once the control scope has moved on.
        val setDraft: suspend (String) -> Unit = remember(store, controlScope) { store@{ value: String ->
            if (store.controlScope != controlScope) {
                return@store
            }
            store.state.value = store.state.value.copy(draft = value)
        } }
        val voiceHost = ManagedAgentVoiceHost(
            keyPrefix = "pi",
            controlScope = controlScope,
            accountId = accountId,
            targetId = voiceTargetId,
            canVoice = canVoice,
            draft = draft,
            getControlScope = getControlScope,
            getDraft = getDraft,
            getBusy = getBusy,
            sendText = sendText,
            getCanSend = getCanSend,
            setDraft = setDraft,
        )
    ManagedAgentComposerVoice(voiceHost) { voiceActive.value = it }
}

@Composable
private fun ResetDraftButton(state: MutableState<JSONObject?>) { TextButton(onClick = { state.value = null }) { Text(piScreenResetLabel()) } }

@Composable
private fun AttachmentPreview(attachment: JSONObject, controlScope: String) {
    // The preview is capped at 400dp and scrolls past that.
    Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A blank data string shows no image. The "image/png" default applies only when the
        // mimeType key is absent.
        ManagedAgentTranscriptRow(ManagedAgentTranscriptItem("attachment-preview", ManagedAgentTranscriptRole.USER, attachment.optString("text"), imageData = attachment.optString("data").ifBlank { null }, imageMimeType = attachment.optString("mimeType", "image/png")), "Pi", controlScope)
    }
}

private fun isControlScope(value: String?, store: PiStore) = value == store.controlScope
private fun onPrepareNew(store: PiStore, expectedScope: String, preparingNew: MutableState<Boolean>, path: String) {
    preparingNew.value = false
    // The preparing flag is cleared even when the scope has changed, but prepareNew runs only if
    // the scope is still the one the request began in.
    if (store.controlScope == expectedScope) store.prepareNew(path)
}
private fun onDismiss(newDraft: ManagedShareNewDraft, screen: MutableState<String>, preparingNew: MutableState<Boolean>) {
    // Only the folder picker is closed; other screens stay open.
    if (screen.value == "folders") screen.value = ""
    // The flag is cleared before abandoned(), so a second dismiss never abandons the draft twice.
    if (preparingNew.value) { preparingNew.value = false; newDraft.abandoned() }
}
private fun clearSelection(screen: MutableState<String>) { screen.value = "" }
@Composable
private fun PiScreenTitle(screen: MutableState<String>) { Text(when (screen.value) { "archive" -> copy("只读原生树 id / parentId", "Read-only native tree id / parentId"); "config" -> copy("Pi 模型与思考", "Pi model and thinking"); else -> copy("Pi 会话", "Pi sessions") }) }
