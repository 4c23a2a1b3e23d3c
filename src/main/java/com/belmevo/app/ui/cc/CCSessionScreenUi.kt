/*
 * Builds the screen of one agent session and the cards it shows for the agent's requests. The
 * screen collects the view model's state flows into Compose state, keeps the composer's text and
 * attachments locally, and hands sends, answers and retries back to the view model. Three
 * collectors on the view model put failed or deleted sends back into that composer. A share
 * waiting for this session is claimed into the composer and may be sent once its files finish
 * staging. The permission, question, ask and terminal-prompt cards only render a request and
 * report the user's choice through callbacks.
 */
package com.belmevo.app.ui.cc

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.ring.RingDraftEffect
import com.belmevo.app.ring.RingDraftMenuItem
import com.belmevo.app.ring.ringDraftAvailable
import com.belmevo.app.ui.chat.AttachmentStrip
import com.belmevo.app.ui.chat.PendingAttachment
import com.belmevo.app.ui.chat.PushReadPaint
import com.belmevo.app.ui.share.SHARE_ENGINE_CC
import com.belmevo.app.ui.share.ShareDeliveryViewModel
import com.belmevo.app.ui.share.ShareToAgentPolicy
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One Claude Code session: the transcript with the working row, the open permission request,
 * question or terminal prompt, and the composer (text, attachments, slash commands, stop).
 * "new" as [sessionId] starts a session in [cwd].
 */
@Composable
fun CCSessionScreen(
    sessionId: String,
    cwd: String,
    title: String,
    onBack: () -> Unit,
    viewModel: CCSessionViewModel = hiltViewModel(key = "cc:$sessionId:$cwd"),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the view model, which is itself keyed on session and folder, so each distinct
    // session and folder pair gets one start call.
    LaunchedEffect(viewModel) { viewModel.start(sessionId, cwd) }
    // Also keyed on the view model; the disposable built here runs when the screen leaves
    // composition or the view model changes.
    DisposableEffect(viewModel) { ViewModelDetachDisposable(viewModel) }
    // Every flow from here down is read through collectAsState, so any change to one of them
    // recomposes this screen.
    val blocks by viewModel.blocks.collectAsState()
    val working by viewModel.working.collectAsState()
    val isWorking by viewModel.isWorking.collectAsState()
    val pendingQuestion by viewModel.pendingQuestion.collectAsState()
    val pendingTermPrompt by viewModel.pendingTermPrompt.collectAsState()
    val activeAsk by viewModel.activeAsk.collectAsState()
    val todoList by viewModel.todoList.collectAsState()
    val tasksCollapsed by viewModel.taskListPanelCollapsed.collectAsState()
    val fatalError by viewModel.fatalError.collectAsState()
    val transientError by viewModel.transientError.collectAsState()
    val interrupted by viewModel.turnWasInterrupted.collectAsState()
    val openedToolImages by viewModel.openedToolImages.collectAsState()

    // The composer's staged files, held with remember: they last while this screen stays in
    // composition and are not saved across recreation.
    val attachments = remember { mutableStateListOf<PendingAttachment>() }
    // Text and cursor held as one value in a MutableState, so the restore helpers and the share
    // handoff can replace both together.
    val fieldState = remember { mutableStateOf(TextFieldValue("")) }
    // A plain map, not Compose state: the restore collectors read and write it without causing
    // recomposition.
    val sentAttachments = remember { LinkedHashMap<String, PendingAttachment>() }
    var showSlash by remember { mutableStateOf(false) }
    var showSkills by remember { mutableStateOf(false) }
    // The back key closes the skills, else leaves the session for the list, as the back arrow does.
    BackHandler { if (showSkills) showSkills = false else onBack() }
    // The three collectors run side by side for the life of the view model, and each writes into
    // the same composer list and field.
    LaunchedEffect(viewModel) { viewModel.deletedSends.collect(SendRestoreCollector(attachments, fieldState)) }
    LaunchedEffect(viewModel) { viewModel.restoreRequests.collect(DraftRestoreCollector(sentAttachments, attachments, fieldState)) }
    LaunchedEffect(viewModel) { viewModel.draftRestores.collect(FailedSendRestorer(sentAttachments, attachments, fieldState)) }
    // Each picked uri is read off the main thread in turn; an unreadable one gives null and is
    // skipped, and a cancelled pick adds nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch { uris.forEach { uri -> readComposerAttachment(context, uri)?.let(attachments::add) } }
    }
    // A share routed to this session ("new" for a new one) is claimed once: its text goes in the composer and its files
    // are staged there; it is sent only when the composer held nothing before.
    val shareStore = hiltViewModel<ShareDeliveryViewModel>().store
    // The waiting flow is rebuilt only when the store or the session changes; it reads false until
    // the flow gives its first value.
    val shareWaiting by remember(shareStore, sessionId) { shareStore.waitingFor(SHARE_ENGINE_CC, sessionId) }.collectAsState(initial = false)
    // The composer as the share left it, held while a send waits for staging to end; null when no
    // send is waiting.
    val shareSendRequested = remember { mutableStateOf<ShareToAgentPolicy.ComposerSnapshot?>(null) }
    // Reruns when a share starts or stops waiting, or when the screen moves to another session id.
    LaunchedEffect(shareWaiting, sessionId) {
        if (!shareWaiting) return@LaunchedEffect
        // A null claim leaves the composer exactly as it was.
        val handoff = shareStore.claim(SHARE_ENGINE_CC, sessionId) ?: return@LaunchedEffect
        // Decided before the merge below, since the merged text is no longer blank and would
        // always block the send.
        val maySend = ShareToAgentPolicy.canAutoSend(fieldState.value.text, attachments.size)
        val text = ShareToAgentPolicy.mergedDraft(fieldState.value.text, handoff.text)
        // The merged draft replaces the field, with the cursor placed after its last character.
        fieldState.value = TextFieldValue(text, TextRange(text.length))
        // Claimed already, so the staging runs to its end even as this effect restarts; the files upload with the send
        // (the outbox), as picked ones do, so staging only keeps their bytes.
        withContext(NonCancellable) {
            // The uploader passed back returns its second argument with no network call, so each
            // staged file keeps its bytes for the later send.
            sendShareHandoff(handoff, shareStore, maySend, text, context, attachments, { _, name, _ -> name }, viewModel::sendMessage, fieldState, shareSendRequested)
        }
    }
    // The requested send goes as the send button's once no file is staging, if the composer is still what the share left.
    LaunchedEffect(shareSendRequested.value, attachments.none { it.uploading }) {
        // Keyed on the request and on whether every file is done, so the effect reruns when the
        // last uploading flag clears.
        val snapshot = shareSendRequested.value ?: return@LaunchedEffect
        // Still staging: return and wait for the second key to flip.
        if (attachments.any { it.uploading }) return@LaunchedEffect
        // Cleared before sending, so a rerun of this effect cannot send the same share twice.
        shareSendRequested.value = null
        // The composer must still hold the same text and the same set of attachment ids; any edit
        // made since the share turns the send into a notice.
        if (snapshot.matches(fieldState.value.text, attachments.map { it.id }.toSet())) {
            // Sent as the send button does it: the list is copied before the clear below empties
            // it.
            viewModel.sendMessage(fieldState.value.text, attachments.toList())
            fieldState.value = TextFieldValue("")
            attachments.clear()
        } else {
            shareStore.notice(L10n.ShareToAgent.cannotSendNow)
        }
    }

    // Until the view model has an id of its own, the route's session id, such as "new", names the
    // ring conversation.
    val ringTarget = viewModel.ringConversation(viewModel.sessionId.ifBlank { sessionId })
    // The effect gets the text, whether the input method has no open composition, a reader of the
    // current text and a writer that puts the cursor at the end.
    RingDraftEffect(ringTarget, fieldState.value.text, fieldState.value.composition == null, { fieldState.value.text }, { text ->
        fieldState.value = TextFieldValue(text, TextRange(text.length))
    })
    val ringAvailable = ringDraftAvailable(ringTarget)
    var plusMenu by remember { mutableStateOf(false) }

    val listState = rememberLazyListState()
    PushReadPaint("cc", listState, blocks)
    // New rows and the working row keep the latest in view.
    LaunchedEffect(blocks.size, working != null) {
        // Counts every item, including the working row and the "end" spacer: 3 blocks and a
        // working row make 5 items, so index 4 is scrolled to.
        val last = listState.layoutInfo.totalItemsCount - 1
        // An empty list gives -1, and nothing scrolls.
        if (last >= 0) listState.scrollToItem(last)
    }

    Column(Modifier.fillMaxSize().background(QuanemexColors.background)) {
        // Header row: back, the title taking the remaining width, and the skills toggle.
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The chevron itself is undescribed: the button says where it goes.
            IconButton(
                onClick = onBack,
                modifier = Modifier.semantics { contentDescription = L10n.back },
                content = `ComposableSingletons$CCSessionScreenKt`.chevronLeftIcon,
            )
            Text(title, Modifier.weight(1f), color = QuanemexColors.textPrimary, fontSize = 16.sp, maxLines = 1)
            TextButton(onClick = { showSkills = !showSkills }) { Text(L10n.ccCloudSkillsSkills, color = QuanemexColors.accent) }
        }
        // While open, the skills view replaces the transcript and composer; return@Column skips
        // everything after it, but the slash sheet outside the column can still show.
        if (showSkills) {
            // The folder's skills and commands; installing one asks the agent in this session.
            CCCloudSkillsScreen(cwd = cwd, onInstallSkill = { prompt ->
                showSkills = false
                viewModel.send(prompt)
            })
            return@Column
        }
        // The task panel shows only while the view model holds a task list.
        todoList?.let { CCTaskListPanel(it, tasksCollapsed, viewModel::toggleTaskListPanel, Modifier.padding(horizontal = 12.dp)) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), state = listState) {
            // Keyed by block id, so a row keeps its state as blocks change; a tool image stays
            // closed until its key is in openedToolImages.
            items(blocks, key = { it.id }) { block ->
                CCRichBlock(
                    block = block,
                    onRetry = viewModel::retrySend,
                    onDiscard = viewModel::discardFailedSend,
                    onResolveMedia = { media, full -> resolveMedia(viewModel, media, full) },
                    onRetryMedia = viewModel::retryImage,
                    toolImageClosed = block.toolImage && viewModel.toolImageKey(block.id) !in openedToolImages,
                    onOpenToolImage = viewModel::openToolImage,
                )
            }
            // The working row follows the blocks only while the view model reports work in
            // progress.
            working?.let { w -> item(key = "working") { CCWorkingRow(w.sinceMs, w.tokens, w.activity, w.officialVerb, w.officialTip) } }
            // A last item after every row, so the scroll above lands past the working row.
            item(key = "end", content = `ComposableSingletons$CCSessionScreenKt`.spacerItem)
        }
        (fatalError ?: transientError)?.let {
            // A fatal error hides any transient one.
            Text(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), color = QuanemexColors.error, fontSize = 12.sp)
        }
        // A request with no questions is a permission prompt; otherwise each question's label list
        // is joined with commas, so {"Q": ["a", "b"]} is sent as {"Q": "a,b"}.
        pendingQuestion?.let { request ->
            if (request.questions.isEmpty()) {
                CCPermissionRequest(request, onAllow = { viewModel.answerPermission(true) }, onDeny = { viewModel.answerPermission(false) })
            } else {
                CCQuestionCard(request.questions.map { it.question to it.options.map { o -> o.label } }) { answers ->
                    viewModel.answerQuestion(answers.mapValues { it.value.joinToString(",") })
                }
            }
        }
        pendingTermPrompt?.let { prompt -> CCTermPromptCard(prompt, viewModel::answerTermPrompt) }
        activeAsk?.let { ask -> CCAskCard(ask, viewModel::answerAsk, viewModel::dismissAsk) }
        // After an interrupted turn, a button asks the agent to go on.
        if (interrupted) {
            TextButton(onClick = viewModel::continueAfterInterrupt, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text(if (L10n.isZh) "继续" else "Continue", color = QuanemexColors.accent)
            }
        }
        // Removing a chip drops every attachment carrying that id.
        if (attachments.isNotEmpty()) AttachmentStrip(attachments) { id -> attachments.removeAll { it.id == id } }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                // With ring drafting available, the plus button opens a menu: attach, or this session for ring drafts.
                IconButton(onClick = { if (ringAvailable) plusMenu = true else picker.launch("*/*") }) { Text("+", color = QuanemexColors.textSecondary, fontSize = 20.sp) }
                DropdownMenu(expanded = plusMenu, onDismissRequest = { plusMenu = false }) {
                    DropdownMenuItem(text = { Text(L10n.chatAttach) }, onClick = { plusMenu = false; picker.launch("*/*") })
                    RingDraftMenuItem(ringTarget, { plusMenu = false })
                }
            }
            IconButton(onClick = { showSlash = true }) { Text("/", color = QuanemexColors.textSecondary, fontSize = 18.sp) }
            OutlinedTextField(
                value = fieldState.value,
                onValueChange = { fieldState.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(L10n.ccTitle) },
                maxLines = 5,
            )
            // The stop button takes the send button's place only while a turn runs and the
            // composer is empty; typing during a turn brings the send button back.
            if (isWorking && fieldState.value.text.isBlank() && attachments.isEmpty()) {
                IconButton(onClick = viewModel::interruptTurn) { Text("■", color = QuanemexColors.error, fontSize = 18.sp) }
            } else {
                // A blank text with no files does nothing; otherwise the list is copied before it
                // is cleared, so the send keeps its own copy.
                IconButton(
                    onClick = {
                        val text = fieldState.value.text
                        if (text.isBlank() && attachments.isEmpty()) return@IconButton
                        viewModel.sendMessage(text, attachments.toList())
                        fieldState.value = TextFieldValue("")
                        attachments.clear()
                    },
                ) { Text("↑", color = QuanemexColors.accent, fontSize = 20.sp) }
            }
        }
    }
    // Drawn outside the column, so it can show over the skills view; a picked command replaces the
    // whole composer text, cursor at its end.
    if (showSlash) {
        // A blank folder is passed as null.
        SlashCommandSheet(
            engine = "cc",
            cwd = cwd.takeIf { it.isNotBlank() },
            onPick = { insertion -> fieldState.value = TextFieldValue(insertion, androidx.compose.ui.text.TextRange(insertion.length)) },
            onDismiss = { showSlash = false },
        )
    }
}

/** A tool's request for permission: its name and input, allowed once or denied. */
@Composable
fun CCPermissionRequest(request: CCFrame.ControlRequest, onAllow: () -> Unit, onDeny: () -> Unit) {
    // A rounded surface card; the outer padding comes before the clip, so the card keeps a margin
    // around its shape.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(10.dp))
            .background(QuanemexColors.surface).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(request.toolName, color = QuanemexColors.textPrimary, fontSize = 14.sp)
        // The tool input as indented JSON, cut to four lines.
        Text(argSummaryOf(request.inputJson), color = QuanemexColors.textSecondary, fontSize = 12.sp, maxLines = 4)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onAllow, content = `ComposableSingletons$CCSessionScreenKt`.allowOnceText)
            TextButton(onClick = onDeny, content = `ComposableSingletons$CCSessionScreenKt`.denyText)
        }
    }
}

/**
 * Prints a JSON object with two-space indents; text that does not parse as an object, such as
 * "[1]" or plain words, is shown as it came.
 */
private fun argSummaryOf(inputJson: String): String =
    runCatching { org.json.JSONObject(inputJson).toString(2) }.getOrDefault(inputJson)

/** Questions with choices; each is answered by its chosen labels or by a typed other answer. */
@Composable
private fun CCQuestionCard(
    questions: List<Pair<String, List<String>>>,
    submitting: Boolean = false,
    checkResult: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    onSubmit: (Map<String, List<String>>) -> Unit,
) {
    // Keyed on the questions, so a new set starts with nothing chosen; both maps are keyed by
    // question text, so two questions with the same text share one answer.
    val chosen = remember(questions) { mutableStateMapOf<String, List<String>>() }
    val other = remember(questions) { mutableStateMapOf<String, String>() }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(10.dp))
            .background(QuanemexColors.surface).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for ((question, options) in questions) {
            Text(question, color = QuanemexColors.textPrimary, fontSize = 14.sp)
            for (label in options) {
                val picked = chosen[question]?.contains(label) == true
                // Single choice: a tap replaces the question's list with that one label.
                TextButton(onClick = { chosen[question] = listOf(label) }) {
                    Text((if (picked) "● " else "○ ") + label, color = QuanemexColors.textPrimary)
                }
            }
            // A typed answer per question, kept apart from the chosen label.
            OutlinedTextField(
                value = other[question].orEmpty(),
                onValueChange = { other[question] = it },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$CCSessionScreenKt`.otherAnswerText,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With a pending confirmation, the check button stands in for submit.
            if (checkResult != null) {
                TextButton(onClick = checkResult, content = `ComposableSingletons$CCSessionScreenKt`.checkResultText)
            } else {
                // Per question, non-blank typed text wins as a one-item list, else the chosen
                // label, else an empty list: "Yes" chosen with "Later" typed gives ["Later"]. The
                // button is disabled while a submit is in flight.
                TextButton(
                    onClick = {
                        onSubmit(questions.associate { (q, _) -> q to (other[q]?.takeIf { it.isNotBlank() }?.let(::listOf) ?: chosen[q].orEmpty()) })
                    },
                    enabled = !submitting,
                    content = `ComposableSingletons$CCSessionScreenKt`.submitText,
                )
            }
            // The dismiss button shows only when a dismiss callback is given.
            if (onDismiss != null) TextButton(onClick = onDismiss, content = `ComposableSingletons$CCSessionScreenKt`.dismissText)
        }
    }
}

/** The agent's AskUserQuestion; one whose answer is unconfirmed offers a check instead. */
@Composable
private fun CCAskCard(ask: CCAskRequest, onSubmit: (Map<String, List<String>>) -> Unit, onDismiss: () -> Unit) {
    // An ask awaiting confirmation resubmits the answers already sent, an empty map when there are
    // none; an ask with runner set offers no dismiss.
    CCQuestionCard(
        questions = ask.questions.map { it.question to it.options.map { o -> o.label } },
        submitting = ask.submitting,
        checkResult = if (ask.awaitingConfirmation) ({ onSubmit(ask.sentAnswers.orEmpty()) }) else null,
        onDismiss = onDismiss.takeUnless { ask.runner },
        onSubmit = onSubmit,
    )
}

/** A prompt in the agent's terminal: one button per option. */
@Composable
private fun CCTermPromptCard(prompt: CCFrame.TermPrompt, onAnswer: (Int) -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(10.dp))
            .background(QuanemexColors.surface).padding(12.dp),
    ) {
        // An empty title falls back to the localized question title.
        Text(prompt.title.ifEmpty { L10n.ccQuestionTitle }, color = QuanemexColors.textPrimary, fontSize = 14.sp)
        prompt.detail?.let { Text(it, color = QuanemexColors.textSecondary, fontSize = 12.sp) }
        for (option in prompt.options) {
            // Answers with the option's own index, not its place in the list.
            TextButton(onClick = { onAnswer(option.index) }) { Text(option.label, color = QuanemexColors.accent) }
        }
    }
}
