package com.belmevo.app.ui.dsh

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.cc.AgentComputerSelection
import com.belmevo.app.ui.cc.AgentFolderBrowser
import com.belmevo.app.ui.chat.AgentComposerSessionControls
import com.belmevo.app.ui.chat.ManagedAgentApprovalCards
import com.belmevo.app.ui.chat.ManagedAgentApprovals
import com.belmevo.app.ui.chat.ManagedAgentAttachMenu
import com.belmevo.app.ui.chat.ManagedAgentAttachmentPolicy
import com.belmevo.app.ui.chat.ManagedAgentAttachmentTray
import com.belmevo.app.ui.chat.ManagedAgentComposer
import com.belmevo.app.ui.codex.AgentFileLinkHost
import com.belmevo.app.ui.components.ConnectionPillState
import com.belmevo.app.ui.components.QuanemexHeader
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.session.ManagedAgentSessionEntry
import com.belmevo.app.ui.session.ManagedAgentSessionHome
import com.belmevo.app.ui.share.ManagedShareClaim
import com.belmevo.app.ui.share.rememberManagedShareNewDraft
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.websocket.ConnectionState
import kotlinx.coroutines.launch
import com.belmevo.app.ui.kimi.sessionTitle
import org.json.JSONObject

/**
 * The DeepSeek Harness screen: choose the computer and a project or conversation, read the
 * paper, answer its requests, configure the session and write to it.
 */
@Composable
fun DshScreen(store: DshStore, onMode: () -> Unit, onHome: () -> Unit) {
    val state by store.state.collectAsState()
    val controlScope = store.controlScope
    val scope = rememberCoroutineScope()
    var dialog by remember(controlScope) { mutableStateOf("") }
    val newDraft = rememberManagedShareNewDraft("dsh")
    ManagedShareClaim("dsh", if (state.sessionId.isBlank() && newDraft.waiting) "new" else state.sessionId, state.draftScope != null && state.canAct) { text, files, send ->
        store.applyShare(text, files, send, store.state.value.draftScope)
    }
    LaunchedEffect(newDraft.waiting, state.online, state.busy) {
        if (newDraft.waiting && state.online && !state.busy && dialog.isEmpty()) dialog = "folders"
    }
    Column(Modifier.fillMaxSize().background(QuanemexColors.surfaceLight).imePadding()) {
        QuanemexHeader(
            pill = ConnectionPillState(
                connectionState = if (state.online) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED,
                selectedMode = "dsh", confirmedMode = "dsh".takeIf { state.online },
                pluginConnected = state.online, isReadOnly = false, agentMode = "dsh", agentOnline = state.online,
            ),
            onModePillClick = onMode,
            title = harnessTitle,
            trailing = {
                Row {
                    IconButton(onClick = { store.reconnect() }, content = refreshIcon)
                    IconButton(onClick = onHome) { Icon(LucideIcons.home, contentDescription = null) }
                }
            },
        )
        (state.error ?: state.notice)?.let {
            Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = if (state.error != null) MaterialTheme.colorScheme.error else QuanemexColors.textSecondary)
        }
        when {
            state.deviceId.isBlank() -> AgentComputerSelection({ store.devices.state.value.computerId?.let(store::chooseDevice) }, Modifier.weight(1f))
            state.sessionId.isBlank() -> {
                val sessions = state.sessions.associateBy { it.optString("sessionId") }
                ManagedAgentSessionHome(
                    sessions.values.map { ManagedAgentSessionEntry(it.optString("sessionId"), it.sessionTitle().ifBlank { "DeepSeek Harness" }, it.optString("cwd"), it.optString("updatedAt").ifBlank { null }, null) },
                    state.online && !state.busy,
                    state.online && !state.busy,
                    state.sessions.isEmpty() && (state.busy || state.catalogPending || state.setupPending),
                    null,
                    { dialog = "folders" },
                    { entry -> sessions[entry.id]?.let { if (controlScope == store.controlScope) store.open(it, it.optString("cwd")) } },
                    { store.reconnect() },
                    Modifier.weight(1f),
                    stale = state.sessionsFromCache,
                )
            }
            else -> DshConversation(store, state, controlScope, { dialog = it }, Modifier.weight(1f))
        }
    }
    when (dialog) {
        "folders" -> AgentFolderBrowser(
            "dsh",
            state.sessions.map { it.optString("cwd") }.filter { it.isNotBlank() },
            { path -> store.listDirectory(path, controlScope) },
            { store.controlScope == controlScope },
            { path ->
                dialog = ""
                val before = store.state.value.sessionId
                val creating = store.open(null, path)
                if (newDraft.waiting) scope.launch { awaitDshSessionCreation(creating, store, before, newDraft) }
            },
            {
                if (newDraft.waiting) newDraft.abandoned()
                dialog = ""
            },
            copy("选择项目", "Choose project"),
        )
        "sessions" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            confirmButton = { TextButton(onClick = { dialog = "" }, content = closeDialogLabel) },
            title = harnessTitle,
            text = {
                LazyColumn {
                    items(state.sessions) { session ->
                        Text(
                            session.sessionTitle().ifBlank { session.optString("cwd") },
                            Modifier.fillMaxWidth().clickable(enabled = state.online && !state.busy) {
                                dialog = ""
                                if (controlScope == store.controlScope) store.open(session, session.optString("cwd"))
                            }.padding(vertical = 10.dp),
                        )
                    }
                }
            },
        )
        "settings" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            confirmButton = { TextButton(onClick = { dialog = "" }, content = closeLabel) },
            title = { Text(copy("模型与配置", "Model and settings")) },
            text = { DshSettings(store, state, controlScope) },
        )
    }
}

@Composable
private fun DshConversation(store: DshStore, state: DshState, controlScope: DshCommandIdentity, onDialog: (String) -> Unit, modifier: Modifier) {
    val paper = remember(state.events, state.submissions, state.receipts) { DshPaper.rows(state.events, true, state.submissions, state.receipts) }
    var preview by remember(controlScope) { mutableStateOf<JSONObject?>(null) }
    Column(modifier) {
        if (!state.online && state.error == null) {
            Text(copy("连接暂时中断，已保留会话内容", "Connection interrupted. Your conversation is retained."), Modifier.padding(horizontal = 16.dp), color = QuanemexColors.textSecondary)
        }
        AgentFileLinkHost("dsh", state.sessionId, state.sessions.firstOrNull { it.optString("sessionId") == state.sessionId }?.optString("cwd")) {
            DshPaperView(store, state, paper, Modifier.weight(1f))
        }
        val approvals = remember(state.controls) { state.controls.mapNotNull { ManagedAgentApprovals.dsh(it) } }
        ManagedAgentApprovalCards(approvals, controlScope.toString(), state.canAct, { id, decision ->
            store.respond(id, ManagedAgentApprovals.acpAnswer(decision), controlScope)
        }, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        state.controls.firstOrNull { it.optJSONObject("params")?.has("requestedSchema") == true }?.let { DshElicitation(store, controlScope, it) }
        state.queuedOperationIds.forEach { id ->
            TextButton(onClick = { store.cancelQueued(id, controlScope) }, enabled = state.canAct && id !in state.cancellingQueued) {
                Text(copy("排队中 · 取消", "Queued · Cancel"))
            }
        }
        val current = state.sessions.firstOrNull { it.optString("sessionId") == state.sessionId }
        AgentComposerSessionControls(
            current?.sessionTitle()?.ifBlank { null } ?: "DeepSeek Harness",
            current?.optString("cwd").orEmpty(),
            copy("新建会话", "New conversation"),
            { onDialog("folders") },
            { onDialog("sessions") },
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        )
        val draftScope = state.draftScope
        ManagedAgentComposer(
            value = state.draft,
            onValueChange = { store.draft(it, draftScope) },
            placeholder = copy("给 DeepSeek Harness 的消息", "Message DeepSeek Harness"),
            enabled = state.canAct && !state.busy && (state.draft.isNotBlank() || state.attachments.isNotEmpty()),
            onSend = { store.send(draftScope) },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            enabledAttachments = draftScope != null && state.canAct,
            canInterrupt = state.canStop,
            onInterrupt = { store.cancel(state.activeOperationId, controlScope) },
            header = {
                ManagedAgentAttachmentTray(
                    state.attachments.mapIndexed { index, block -> ManagedAgentAttachmentPolicy.chip(block, index, copy("附件", "Attachment")) },
                    { index -> preview = state.attachments.getOrNull(index) },
                    { index -> store.removeAttachment(index, draftScope) },
                )
            },
            accessory = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { onDialog("settings") }, enabled = state.canAct, content = modelAndSettingsLabel)
                    DshComposerVoice(store, {})
                }
            },
            attachMenu = { expanded, onDismiss ->
                ManagedAgentAttachMenu(expanded, onDismiss, 8, arrayOf("image/*", "text/*", "application/json", "application/pdf"),
                    { uris -> store.attachAll(uris, draftScope, true) }, { uris -> store.attachAll(uris, draftScope) })
            },
        )
    }
    preview?.let { attachment ->
        AlertDialog(
            onDismissRequest = { preview = null },
            confirmButton = { TextButton(onClick = { preview = null }, content = closeLabel) },
            text = { Text(ManagedAgentAttachmentPolicy.chip(attachment, 0, copy("附件", "Attachment")).name) },
        )
    }
}

/** The session's configuration options (model and the rest), each set through configure. */
@Composable
private fun DshSettings(store: DshStore, state: DshState, controlScope: DshCommandIdentity) {
    val options = state.configuration.optJSONArray("configOptions")?.objects().orEmpty()
    LazyColumn {
        if (options.isEmpty()) item { Text(copy("电脑没有提供可调整的配置", "The computer offers no settings to change")) }
        items(options) { option ->
            Text(option.optString("name", option.optString("id")), style = MaterialTheme.typography.titleSmall)
            option.optJSONArray("options")?.objects().orEmpty().forEach { choice ->
                val value = choice.opt("value") ?: return@forEach
                val selected = DshSchema.equal(value, option.opt("currentValue"))
                Text(
                    (if (selected) "✓ " else "") + choice.optString("name", value.toString()),
                    Modifier.fillMaxWidth().clickable(enabled = state.canAct && !selected) { store.configure(option.optString("id"), value, controlScope) }.padding(vertical = 8.dp),
                )
            }
        }
    }
}

/** A request for structured input: fill the fields the schema asks for, then submit or decline. */
@Composable
private fun DshElicitation(store: DshStore, controlScope: DshCommandIdentity, control: JSONObject) {
    val requestId = control.optString("requestId")
    val params = control.optJSONObject("params") ?: JSONObject()
    val schema = params.optJSONObject("requestedSchema") ?: JSONObject()
    val fields = schema.optJSONObject("properties") ?: JSONObject()
    val values = remember(requestId) { mutableStateMapOf<String, Any>() }
    var open by remember(requestId) { mutableStateOf(true) }
    var issue by remember(requestId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    if (!open) return
    fun answer(value: JSONObject) {
        scope.launch { if (store.respond(requestId, value, controlScope)) open = false }
    }
    AlertDialog(
        onDismissRequest = { answer(JSONObject().put("action", "decline")) },
        confirmButton = {
            TextButton(onClick = {
                val content = JSONObject()
                values.forEach { (key, value) -> content.put(key, value) }
                issue = DshSchema.validate(schema, content)
                if (issue == null) answer(JSONObject().put("action", "accept").put("content", content))
            }, content = submitLabel)
        },
        dismissButton = { TextButton(onClick = { answer(JSONObject().put("action", "decline")) }, content = declineLabel) },
        title = { Text(params.optString("message", copy("请求输入", "Input requested"))) },
        text = {
            LazyColumn {
                items(fields.keys().asSequence().toList()) { key ->
                    val field = fields.optJSONObject(key) ?: JSONObject()
                    Text(field.optString("title", key), style = MaterialTheme.typography.titleSmall)
                    val choices = DshSchema.choices(field)
                    if (choices.isNotEmpty()) choices.forEach { (label, value) ->
                        Text((if (DshSchema.equal(values[key], value)) "✓ " else "") + label, Modifier.fillMaxWidth().clickable { values[key] = value }.padding(vertical = 6.dp))
                    } else OutlinedTextField((values[key] ?: "").toString(), { text ->
                        values[key] = when (field.optString("type")) {
                            "integer" -> text.toLongOrNull() ?: text
                            "number" -> text.toDoubleOrNull() ?: text
                            "boolean" -> text.toBooleanStrictOrNull() ?: text
                            else -> text
                        }
                    })
                }
                issue?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            }
        },
    )
}
