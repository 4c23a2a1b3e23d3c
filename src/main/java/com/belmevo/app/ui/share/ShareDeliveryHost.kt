/*
 * Delivers a pending share handoff only once it belongs to the signed-in account.
 * ShareDeliveryHost watches the store's pending handoff, drops it when its userId differs from the
 * account's, then calls onRouted and picks a route by target engine: "main" goes through
 * deliverToMain and is then dropped, managed engines go to routeToManaged, and other engines
 * either open an existing session or request a new one. A new-session request is held in
 * vm.newSessionRequests as the handoff id, and NewSessionFolderPicker shows while that id matches
 * the unrouted pending handoff; its finish clears the request.
 */
package com.belmevo.app.ui.share

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.cc.AgentFolderBrowser
import com.belmevo.app.ui.cc.CcConnectionViewModel
import com.belmevo.app.ui.chat.ChatViewModel
import com.belmevo.app.ui.codex.CodexConnectionViewModel
import com.belmevo.app.util.L10n
import java.io.File
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first

/**
 * 分享交付宿主：显示 store 的通知、丢弃不属于当前账号的 handoff，
 * 并把待交付的 handoff 路由到执行 Tab、托管引擎或 Agent 会话。
 */
@Composable
fun ShareDeliveryHost(
    chat: ChatViewModel,
    ccViewModel: CcConnectionViewModel,
    codexViewModel: CodexConnectionViewModel,
    onRouted: () -> Unit,
    vm: ShareDeliveryViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val pending by vm.store.pending.collectAsState()
    val accountState by vm.accountState.collectAsState()
    val userId = accountState.account.userId

    // store 的通知以 Toast 显示
    LaunchedEffect(vm) {
        // Keyed on vm, so this collection restarts only when the view model changes and lasts
        // while the host is composed.
        vm.store.notices.collect { message ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    // handoff 的命运只与归属判定：不属于当前账号的直接丢弃
    LaunchedEffect(userId, pending?.id) {
        // Keyed on both userId and pending id, so switching account re-checks the same handoff and
        // drops it if it no longer matches.
        val current = pending ?: return@LaunchedEffect
        if (current.userId != userId) {
            vm.store.drop(current.id)
        }
    }

    // routedKey must be null, so a handoff already marked routed is not routed a second time.
    val waiting = pending?.takeIf { it.routedKey == null && it.userId == userId }
    LaunchedEffect(waiting?.id, userId) {
        val current = waiting ?: return@LaunchedEffect
        // When both the handoff and the account have a null userId, waiting is non-null, and this
        // return keeps routing from happening until an account is signed in.
        if (userId == null) return@LaunchedEffect
        onRouted()
        if (current.target.engine == "main") {
            vm.showMainConversation()
            deliverToMain(context, chat, vm.store, current)
            // Dropped whatever deliverToMain did, since any text it could not send is already in
            // the composer.
            vm.store.drop(current.id)
        } else if (ShareToAgentPolicy.isManaged(current.target.engine)) {
            vm.routeToManaged(current)
        } else {
            if (current.target.isNewSession) {
                vm.beginNewSession(current)
            } else {
                vm.routeToSession(current)
            }
        }
    }

    // 新会话的目录选择
    val fields by vm.newSessionRequests.collectAsState()
    // The picker shows only while the request id equals the pending handoff id, so a stale request
    // for another handoff shows nothing.
    val pickerFor = pending?.takeIf {
        it.id == fields && it.routedKey == null && it.userId == userId
    }
    if (pickerFor != null) {
        NewSessionFolderPicker(pickerFor, vm, ccViewModel, codexViewModel)
    }
}

/**
 * 工作电脑不可用时重试连接、通知并丢弃 handoff；否则打开目录浏览器，选定目录后开启新会话。
 */
@Composable
private fun NewSessionFolderPicker(
    handoff: ShareHandoff,
    vm: ShareDeliveryViewModel,
    cc: CcConnectionViewModel,
    codex: CodexConnectionViewModel,
) {
    fun finish() {
        vm.newSessionRequests.value = null
    }

    val isCodex = handoff.target.engine == "codex"
    val work = if (isCodex) codex.workContext() else cc.workContext()
    val workNeedsDevice = if (isCodex) codex.needsWorkDevice() else cc.needsWorkDevice()
    val ccSessions by cc.sessions.collectAsState()
    val codexSessions by codex.sessions.collectAsState()

    if (work == null || workNeedsDevice) {
        // Keyed on handoff.id, so the retry, notice, drop and cleared request happen once per
        // handoff rather than on every recomposition.
        LaunchedEffect(handoff.id) {
            if (isCodex) codex.retryWorkConnection() else cc.retryWorkConnection()
            vm.store.notice(L10n.ShareToAgent.computerUnreachable)
            vm.store.drop(handoff.id)
            finish()
        }
        return
    }
    // A new cacheNamespace recreates the browser, discarding state from the previous work context.
    key(work.cacheNamespace) {
        AgentFolderBrowser(
            handoff.target.engine,
            (if (isCodex) codexSessions else ccSessions).map { it.cwd },
            { home ->
                if (isCodex) codex.listWorkDirectory(home.orEmpty(), work) else cc.listWorkDirectory(home.orEmpty(), work)
            },
            {
                val current = if (isCodex) codex.workContext() else cc.workContext()
                // True only while the work context still equals the one captured when this picker
                // composed.
                current == work
            },
            { cwd ->
                // 先标记为已路由，再打开新会话
                vm.store.markRouted(handoff.id, handoff.target.engine, "new")
                if (isCodex) codex.openNewSession(cwd) else cc.openNewSession(cwd)
                // Clearing the request here makes the dismissal handler below see null and keep
                // the handoff.
                finish()
            },
            {
                // The browser dismisses itself after a pick too; a picked folder has routed the handoff and ended the
                // request, so only a dismissal without one drops it.
                if (vm.newSessionRequests.value != null) vm.store.drop(handoff.id)
                finish()
            },
        )
    }
}

/**
 * 转达执行 Tab：自动发送只在全部上传成功且 ShareToAgentPolicy.canAutoSend 允许时成立，
 * 否则正文退回输入框。
 */
private suspend fun deliverToMain(
    context: Context,
    chat: ChatViewModel,
    store: ShareHandoffStore,
    handoff: ShareHandoff,
) {
    fun toComposer() {
        // Blank text leaves the draft unchanged.
        if (handoff.text.isBlank()) return
        val draft = chat.inputDraft.value
        // Example: draft "hi  " and text "x" give "hi\nx".
        chat.setInputDraft(if (draft.isBlank()) handoff.text else draft.trimEnd() + "\n" + handoff.text)
    }

    // Checked before this share's files are attached, against the draft, attachment count and
    // quote as they were.
    val canAutoSend = ShareToAgentPolicy.canAutoSend(
        chat.inputDraft.value,
        chat.pendingAttachments.value.size,
        chat.quotedText.value,
    )
    // Missing files are skipped and null results removed, so e.g. three files with one missing
    // give two ids and allUploaded is false.
    val mine = handoff.files
        .filter { File(it.path).exists() }
        .map { file -> chat.addAttachmentFromUri(ShareFileStaging.uriFor(context, file), 10) }
        .awaitAll()
        .filterNotNull()
        .toSet()
    val allUploaded = mine.size == handoff.files.size
    if (!allUploaded) store.notice(L10n.ShareToAgent.readFailedInApp)

    // The notice here is only for a requested send blocked by policy; upload failures already got
    // their own notice.
    if (!handoff.send || !allUploaded || !canAutoSend) {
        toComposer()
        if (handoff.send && !canAutoSend) store.notice(L10n.ShareToAgent.cannotSendNow)
        return
    }

    // 等待本次分享的附件全部结束上传
    val settled = chat.pendingAttachments.first { attachments ->
        attachments.none { it.id in mine && it.uploading }
    }
    val targets = settled.filter { it.id in mine }
    val others = chat.pendingAttachments.value.count { it.id !in mine }
    when {
        // Rechecks policy counting only attachments other than this share's, and requires all of
        // them to still be pending.
        !ShareToAgentPolicy.canAutoSend(chat.inputDraft.value, others, chat.quotedText.value) ||
            targets.size != mine.size -> {
            toComposer()
            store.notice(L10n.ShareToAgent.cannotSendNow)
        }
        targets.any { it.failed } -> {
            toComposer()
            store.notice(L10n.ShareToAgent.cannotSendNow)
        }
        !chat.sendMessage(handoff.text) -> {
            toComposer()
            store.notice(L10n.ShareToAgent.cannotSendNow)
        }
    }
}
