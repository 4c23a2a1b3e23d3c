/*
 * Draws the Computer agent's chat screen in Compose: a header with session controls, the scrolling
 * "paper" of messages, and a composer. ComputerChatScreen collects the view model's online,
 * sending and title flows and places the paper between header and composer. ComputerPaperContent
 * chooses between the install prompt and the notices plus message list. The outer
 * ComputerPaperList owns the LazyListState and a per-session followTail flag that is shared by its
 * scroll effects, the sticky-prompt publisher, the window effect and the jump button. It never
 * stores the paper window itself; it reports every change through onWindow, so the caller's window
 * state stays the single source. ComputerPaperMessage renders one message according to its role
 * and card.
 */
package com.belmevo.app.ui.computer

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.R
import com.belmevo.app.data.model.ComputerErrorInfo
import com.belmevo.app.ui.activity.AgentActivityPresentation
import com.belmevo.app.ui.cc.CCPaperWindowRequest
import com.belmevo.app.ui.chat.ComputerPaperScrollPolicy
import com.belmevo.app.ui.chat.FullscreenImageViewer
import com.belmevo.app.ui.chat.ManagedAgentComposer
import com.belmevo.app.ui.chat.MarkdownContent
import com.belmevo.app.ui.chat.MessageActions
import com.belmevo.app.ui.chat.MessageBubble
import com.belmevo.app.ui.chat.OutgoingMessageText
import com.belmevo.app.ui.chat.QuanemexComputerSessionPolicy
import com.belmevo.app.ui.chat.QuanemexStickyPromptState
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.chat.RemoteImage
import com.belmevo.app.ui.chat.paperComposerCover
import com.belmevo.app.ui.chat.parseMarkdown
import com.belmevo.app.ui.chat.preservePaperViewport
import com.belmevo.app.ui.chat.quanemexUserBubbleFill
import com.belmevo.app.ui.chat.quanemexUserBubbleShape
import com.belmevo.app.ui.components.AgentComputerMenu
import com.belmevo.app.ui.components.ConnectionPillState
import com.belmevo.app.ui.components.QuanemexHeader
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.belmevo.app.ui.chat.PaperReadingSurface
import com.belmevo.app.ui.chat.PaperScrollOwnership
import com.belmevo.app.ui.chat.PushReadPaint
import com.belmevo.app.ui.chat.QuanemexStickyPrompt
import com.belmevo.app.ui.chat.QuanemexStickyPromptPolicy
import com.belmevo.app.ui.chat.QuanemexStickyPromptPublisher
import kotlinx.coroutines.flow.StateFlow

// Content of the computer paper: the install ad, or the notices, the message list
// with its placeholder, then the billing button and the offline footer.
@Composable
internal fun ComputerPaperContent(
    context: Context,
    paperReadError: String?,
    loadingPaper: Boolean,
    online: Boolean,
    hasSyncedPaper: Boolean,
    messages: List<ComputerChatMessage>,
    queued: Int,
    capabilityLimit: ComputerCapabilityLimit?,
    canOffer: Boolean,
    retryGeneration: MutableState<Int>,
    visible: List<ComputerChatMessage>,
    resolved: ComputerPaperWindow.Resolved,
    viewModel: ComputerViewModel,
    window: MutableState<ComputerPaperWindow>,
    rows: List<Pair<ComputerPaperRow, ComputerLinkBlockContent?>>,
    stickyPrompt: QuanemexStickyPromptState?,
    sending: Boolean,
    sessionId: String,
    paperLoaded: Boolean,
    errorInfo: ComputerErrorInfo?,
    error: String?,
) {
    // The first child takes the weighted space and holds either the install ad or the notices and
    // list. The billing button and offline footer come after it, so they render below in both
    // branches.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(QuanemexColors.SurfaceLight)
    ) {
        // The install ad needs three things: no read error, nothing loading, and the session
        // policy's answer for the online and synced flags. It then replaces every notice and the
        // whole list, not just the empty state.
        if (paperReadError == null && !loadingPaper &&
            QuanemexComputerSessionPolicy.showsInstallAd(online, hasSyncedPaper)
        ) {
            // weight(1f) lets the ad take all height left over after the footer rows, and the ad
            // centres its own content inside that height.
            ComputerInstallAd(Modifier.weight(1f).fillMaxWidth())
        } else {
            // The disconnected notice appears only over an empty list. Once any message is
            // present, the paper is shown without it, even if the policy still reports
            // disconnected.
            if (messages.isEmpty() &&
                QuanemexComputerSessionPolicy.showsDisconnected(online, hasSyncedPaper)
            ) {
                ReadingText(
                    L10n.computerDisconnected,
                    Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    QuanemexColors.TextSecondary,
                    12.sp,
                )
            }
            // Only the fact that something is queued is shown. queuedCopy receives just the
            // language flag, so a count of 1 and a count of 7 produce the same line.
            if (queued > 0) {
                ReadingText(
                    ComputerV2RelayPolicy.queuedCopy(L10n.isZh),
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    QuanemexColors.TextSecondary,
                    12.sp,
                )
            }
            // An Approval limit is hidden while canOffer is true, presumably because an approval
            // can be offered instead. For example, Approval with canOffer true shows nothing, and
            // Approval with canOffer false shows its copy. Every other limit is always shown.
            capabilityLimit
                ?.takeUnless { it == ComputerCapabilityLimit.Approval && canOffer }
                ?.let { limit ->
                    ReadingText(
                        ComputerV2RelayPolicy.capabilityLimitCopy(limit, L10n.isZh),
                        Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        QuanemexColors.TextSecondary,
                        12.sp,
                    )
                }
            // Retry only increments the shared retryGeneration counter held by the caller. This
            // composable starts no reload itself; anything that reacts to the counter lives
            // elsewhere.
            paperReadError?.let { text ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets a long error message wrap inside the row while the retry
                    // button keeps its full width at the end.
                    ReadingText(text, Modifier.weight(1f), QuanemexColors.TextSecondary, 12.sp)
                    TextButton(onClick = { retryGeneration.value += 1 }, content = ComputerChatScreenLambdas.retryButtonText)
                }
            }
            // The Box stacks the placeholder over the list. The list receives the windowed slice
            // (visible) and the full message list separately. Its working spinner is on only while
            // sending with no capability limit, online, and without a read error; a send made
            // while offline or under a limit shows no spinner.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The id lookup reads messages when called, not when composed, and gives null
                // when no message has that id.
                ComputerPaperList(
                    visible,
                    messages,
                    resolved,
                    viewModel.sendCount,
                    { id: String -> viewModel.position(messages, id) },
                    { next: ComputerPaperWindow -> window.value = next },
                    rows,
                    viewModel.linkFollower,
                    viewModel::onBlockButton,
                    sending,
                    sending && capabilityLimit == null && online && paperReadError == null,
                    sessionId,
                    stickyPrompt,
                    Modifier.fillMaxSize(),
                )
                // The placeholder covers the list only while it is empty with no read error and
                // either loading or sending. loadingPaper=true gives the loading text and spinner;
                // sending alone gives the empty text without a spinner.
                if (messages.isEmpty() && paperReadError == null && (loadingPaper || sending)) {
                    ComputerPaperPlaceholder(loadingPaper)
                }
            }
        }
        // The comparison with true handles a null errorInfo, or a null offersBilling, as "no
        // billing button".
        if (errorInfo?.offersBilling == true) {
            // openBilling starts a VIEW intent for the billing page, so the page opens outside the
            // app.
            TextButton(onClick = { openBilling(context) }) {
                ReadingText(L10n.computerOpenBilling, Modifier)
            }
        }
        // Whether the footer shows depends only on the session policy, which receives the online
        // flag, the current error and the localized offline text.
        if (QuanemexComputerSessionPolicy.showsOfflineFooterError(
                online,
                error,
                L10n.computerOffline,
            )
        ) {
            // The elvis keeps the argument non-null; what an error of null would display depends
            // solely on the policy answering true.
            ReadingText(
                error ?: "",
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                QuanemexColors.Error,
                12.sp,
            )
        }
    }
}

/**
 * Reads one of the paper's boolean flags, mainly followTail. Because the read goes through
 * snapshot state, a call during composition subscribes the caller to changes.
 */
private fun readPaperFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Single write point for the paper flags, so every follow/unfollow decision in the list passes
 * through here.
 */
private fun writePaperFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Turns following off, for example when the user takes over scrolling.
 */
private fun clearPaperFlag(state: MutableState<Boolean>) = writePaperFlag(state, false)

/**
 * Scroll feedback can only turn following on while the window is attached. Value true with a
 * detached window still writes false; value false always writes false.
 */
private fun updatePaperFlagFromScroll(
    flag: MutableState<Boolean>,
    open: State<ComputerPaperWindow.Resolved>,
    value: Boolean
) {
    writePaperFlag(flag, value && !open.value.window.detached)
}

/**
 * True when the list cannot scroll any further forward. That includes a list whose content fits
 * entirely in the viewport.
 */
private fun isAtEnd(state: LazyListState): Boolean = !state.canScrollForward

/**
 * Linear scan that returns the first row whose id equals key, or -1 when none matches. Cost grows
 * with the number of rows.
 */
private fun indexOfPaperRow(rows: List<Pair<ComputerPaperRow, Any?>>, key: String): Int {
    rows.forEachIndexed { index, (row) ->
        if (row.id == key) return index
    }
    return -1
}

/**
 * Same effect as clearPaperFlag. The list hands it to the sticky-prompt publisher as its way to
 * stop following.
 */
private fun clearPaperFlagAfterScroll(state: MutableState<Boolean>) {
    writePaperFlag(state, false)
}

/**
 * getOrNull turns an index outside the list, including a negative one, into null instead of
 * throwing.
 */
private fun rowAt(list: List<Int?>, index: Int): Int? = list.getOrNull(index)

/**
 * Reads resolved and messages through their State holders when the request arrives. A lambda
 * remembered once therefore still applies the request to the current window and message list.
 */
private fun applyPaperWindowRequest(
    onWindowChange: (ComputerPaperWindow) -> Unit,
    resolved: State<ComputerPaperWindow.Resolved>,
    messages: State<List<ComputerChatMessage>>,
    request: CCPaperWindowRequest
) {
    // ComputerPaperWindow.apply computes the new window, and the result is sent out through
    // onWindowChange instead of being stored here.
    onWindowChange(ComputerPaperWindow.apply(request, resolved.value, messages.value))
}

/**
 * Reports the visible row range so the window can keep what is on screen. The follow flag is read
 * at call time, not when the lambda was created.
 */
private fun keepPaperWindow(
    onWindowChange: (ComputerPaperWindow) -> Unit,
    resolved: State<ComputerPaperWindow.Resolved>,
    messages: State<List<ComputerChatMessage>>,
    followLatest: MutableState<Boolean>,
    firstVisible: Int,
    lastVisible: Int
) {
    // While following the latest output the window stays open to the end.
    onWindowChange(
        ComputerPaperWindow.keep(
            resolved.value,
            messages.value,
            firstVisible,
            if (readPaperFlag(followLatest)) Int.MAX_VALUE else lastVisible
        )
    )
}

/**
 * Returns the current set of expanded keys without copying it.
 */
private fun readExpandedKeys(state: MutableState<Set<String>>): Set<String> = state.value

/**
 * Read-then-write increment on snapshot state. For example, 4 becomes 5 and recomposes any reader.
 */
private fun bumpPaperCounter(state: MutableState<Int>) {
    state.value = state.value + 1
}

/**
 * Looks up a message id's position in the current full message list by delegating to the view
 * model.
 */
private fun paperPosition(
    model: ComputerViewModel,
    state: State<List<ComputerChatMessage>>,
    id: String
): Int? {
    // computerPaperState2 only unwraps the State, so the lookup sees the latest list.
    return model.position(computerPaperState2(state), id)
}

/**
 * Thin wrapper that replaces the held window with the given one.
 */
private fun setPaperWindow(
    state: MutableState<ComputerPaperWindow>,
    window: ComputerPaperWindow
) {
    computerPaperSetWindow30(state, window)
}

// Opens the billing page in the browser.
private fun openBillingPage(context: Context) {
    // Uses the action string literal, which is the same action as Intent.ACTION_VIEW used by
    // openBilling below.
    context.startActivity(
        Intent("android.intent.action.VIEW", Uri.parse("https://app.example/dashboard/billing"))
    )
}

/**
 * Owns the list's scroll state and the per-session followTail flag. It turns scroll position,
 * sends, locate requests and sticky-prompt taps into ComputerPaperWindow changes sent through
 * onWindow, and it keeps the list pinned to the newest row while following. messages is the
 * windowed slice, and allMessages is the whole conversation used for positions.
 */
@Composable
private fun ComputerPaperList(
    messages: List<ComputerChatMessage>,
    allMessages: List<ComputerChatMessage>,
    resolved: ComputerPaperWindow.Resolved,
    sendCount: StateFlow<Int>,
    position: (String) -> Int?,
    onWindow: (ComputerPaperWindow) -> Unit,
    rows: List<Pair<ComputerPaperRow, ComputerLinkBlockContent?>>,
    follower: ComputerLinkTaskFollower,
    onBlockButton: (ComputerPaperRow, String) -> Unit,
    sending: Boolean,
    showWorking: Boolean,
    sessionId: String?,
    stickyPrompt: QuanemexStickyPromptState? = null,
    modifier: Modifier = Modifier
) {
    // The list state is remembered without a session key, so switching sessions keeps the same
    // state object; the follow effects below then move it.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Keyed by sessionId, so each new or loaded session starts with following on and opens at its
    // newest row.
    val followTail = remember(sessionId) {
        mutableStateOf(true)
    }
    // Long-lived effects and remembered lambdas read currentResolved.value, so they see the latest
    // window without having to restart.
    val currentResolved = rememberUpdatedState(resolved)
    // Rebuilt on every composition. Its first callback turns following off, and its second writes
    // the reported value through updatePaperFlagFromScroll, which forces false while the window is
    // detached.
    val scrollOwnership = PaperScrollOwnership(
        listState,
        {
            clearPaperFlag(followTail)
        },
        { updatePaperFlagFromScroll(followTail, currentResolved, it) }
    )
    // derivedStateOf makes readers recompose only when the end-of-list answer flips, not on every
    // scroll frame.
    val atEnd by remember {
        derivedStateOf {
            isAtEnd(listState)
        }
    }
    val currentAll = rememberUpdatedState(allMessages)
    // Taken from the current resolved window on each composition. A detached window means the list
    // is not showing the live end.
    val detached = resolved.window.detached
    // Counts as following only while the list sits at its end and the window is not detached.
    val followingTail = atEnd && !detached
    // Passes the list state and the following status under the "computer" tag, so read painting
    // can tell whether the reader sits at the live end.
    PushReadPaint(
        "computer",
        listState,
        followingTail
    )
    // The send counter from the view model; each increment restarts the effect below.
    val sends by sendCount.collectAsState()
    val latestAfterSend = sends
    // Also runs once on first composition. If afterSends leaves the window unchanged, nothing
    // happens.
    LaunchedEffect(latestAfterSend) {
        // The window decides how it should look after this many sends, for example reattaching to
        // the end.
        val afterSend = currentResolved.value.window.afterSends(sends)
        if (afterSend != currentResolved.value.window) {
            // Coming back from a detached window after a send turns following on, so the pinning
            // effect brings the user's new message into view.
            if (currentResolved.value.window.detached) {
                writePaperFlag(followTail, true)
            }
            onWindow(afterSend)
        }
    }
    // Despite its name, this maps each message id to the message itself, not to an index. With
    // duplicate ids, associateBy keeps the last one.
    val messageIndexes = remember(messages) {
        messages.associateBy(
            keySelector = {
                it.id
            },
            valueTransform = {
                it
            }
        )
    }
    // Builds one sticky prompt for each row that is a user message without block content, using
    // the preview text from the message. Rows that carry content, belong to another role, or have
    // no matching message are dropped.
    val promptsByRow = remember(rows, messageIndexes) {
        rows.mapNotNull { rowState ->
            val row = rowState.component1()
            val content = rowState.component2()
            val message = messageIndexes.get(row.id)
            val ownerMessage = message.takeIf {
                content == null && message?.role == "user"
            } ?: return@mapNotNull null
            val id = row.id
            val preview = QuanemexStickyPromptPolicy.preview(ownerMessage.text)
            QuanemexStickyPrompt(
                id,
                preview
            )
        }
    }
    // Row ids in display order, recomputed only when the rows list changes.
    val rowIds = remember(rows) {
        rows.map {
            it.component1().id
        }
    }
    // When the window starts after the first message (start > 0), the prompt that owns the top
    // rows may lie outside the window, so the publisher is told its owner is unknown.
    val unknownOwner = resolved.start > 0
    // Row-index lookup by id for the publisher. It returns -1 for ids that are not among the
    // current rows.
    val positionOf = remember(rows) {
        {
            id: String ->
            indexOfPaperRow(
                rows,
                id
            )
        }
    }
    // The publisher gets a callback that only turns following off; it does not scroll anything
    // itself.
    val setFollowTail = remember(followTail) {
        {
            clearPaperFlagAfterScroll(
                followTail
            )
        }
    }
    // Everything the publisher needs to track which prompt owns the visible rows: the tag, the
    // list state, the row ids, the prompts per row, the unknown-owner flag, the lookup and the
    // stop-following callback.
    QuanemexStickyPromptPublisher(
        stickyPrompt,
        "computer",
        true,
        listState,
        rowIds,
        promptsByRow,
        unknownOwner,
        positionOf,
        setFollowTail
    )
    // The supplier path runs only when a sticky prompt state exists. Without one, the window's
    // earlier owner is never offered.
    val supplierState = stickyPrompt
    if (supplierState != null) {
        val start = resolved.start
        // The prompt from the message that owns the position just before the window start, as
        // chosen by ownerBefore, or null if there is none. It is recomputed only when the full
        // list or the start changes.
        val ownerBefore = remember(allMessages, start) {
            ComputerPaperWindow.ownerBefore(
                    allMessages,
                    resolved.start
                )?.let {
                    val id = it.id
                    val preview = QuanemexStickyPromptPolicy.preview(it.text)
                    QuanemexStickyPrompt(
                        id,
                        preview
                    )
                }
        }
        // It is supplied only when the state reports an unknown owner and the window really starts
        // after the first message. At start 0 it is always false.
        val unknown = supplierState.unknown && resolved.start > 0
        // Restarts whenever the state, the candidate prompt or the unknown flag changes, so the
        // supplied prompt, or null, stays current.
        LaunchedEffect(supplierState, ownerBefore, unknown) {
            val prompt = if (unknown) ownerBefore else null
            supplierState.supply(
                "computer",
                prompt
            ) {
                // Tapping the supplied prompt locates its message. If position returns null, for
                // example because the id is no longer in the list, the tap does nothing.
                val ownerId = prompt?.id
                if (ownerId != null) {
                    position(
                            ownerId
                        )?.let {
                            // Following is turned off first, so the pinning effect does not pull
                            // the list back to the end after the jump.
                            writePaperFlag(followTail, false)
                            // Locate uses the current full list read through currentAll, not the
                            // list captured when the effect started.
                            onWindow(currentResolved.value.window.locate(computerPaperListState73(currentAll), it))
                        }
                }
            }
        }
    }
    // A pending locate request. It is served once and then cleared.
    val locateId = resolved.window.locateId
    // Rerunning on rows means a locate id whose row is not loaded yet is retried when new rows
    // arrive.
    LaunchedEffect(locateId, rows) {
        if (locateId == null) {
            return@LaunchedEffect
        }
        // indexOfFirst returns -1 when the row is missing; the effect then waits for the next rows
        // change.
        val index = rows.indexOfFirst { it.component1().id == locateId }
        if (index < 0) {
            return@LaunchedEffect
        }
        // scrollToItem jumps with no animation and suspends until the layout reaches the item.
        listState.scrollToItem(index = index)
        // Clearing locateId on a copy of the current window keeps any other window fields that
        // changed during the scroll.
        onWindow(currentResolved.value.window.copy(locateId = null))
    }
    val start = resolved.start
    // For each row, the absolute index of its message in the full conversation: start plus its
    // position in the slice, or null when the row has no message id or the id is not in the slice.
    // For example, with start=40 and slice ids [a, b], a row for b maps to 41.
    val messageIndexList = remember(rows, start, messages) {
        // Capacity is twice the slice size so the map need not grow while it is filled.
        val rowMessageIds = HashMap<String, Int>(messages.size * 2)
        messages.forEachIndexed { index, message ->
            rowMessageIds.putIfAbsent(message.id, start + index)
        }
        rows.map {
            val messageId = it.component1().messageId
            messageId?.let(rowMessageIds::get)
        }
    }
    // Same content as rowIds, kept as its own remembered list for the window effect.
    val rowIdList = remember(rows) {
        rows.map {
            it.component1().id
        }
    }
    // Converts a row index into an absolute message index, or null for out-of-range rows and rows
    // without a message.
    val scrollToIndex = remember(messageIndexList) {
        {
            index: Int ->
            rowAt(messageIndexList, index)
        }
    }
    // Read during composition, so a change to followTail recomposes this function and gives the
    // window effect a fresh value.
    val hasFollow = readPaperFlag(followTail)
    // True only with no pending locate and either not following or already at the end. Following
    // while still scrolling to the end gives false, and any locate id gives false.
    val showJump = locateId == null && (!readPaperFlag(followTail) || atEnd)
    // Tells the window effect that earlier messages exist before the window.
    val hasStart = resolved.start > 0
    val locateMessage = onWindow
    val resolvedState = currentResolved
    val messagesState = currentAll
    // Remembered across compositions. It stays correct because it reaches the window and messages
    // through State holders, not through captured values.
    val locateForward = remember(locateMessage, resolvedState, messagesState) {
        {
            request: CCPaperWindowRequest ->
            applyPaperWindowRequest(
                locateMessage,
                resolvedState,
                messagesState,
                request
            )
        }
    }
    val locateState = onWindow
    val resolvedState2 = currentResolved
    val messagesState2 = currentAll
    val tailState = followTail
    // The lambda's index and total arrive as the first and last visible rows. keepPaperWindow
    // replaces the last one with Int.MAX_VALUE while following.
    val locateBackward = remember(locateState, resolvedState2, messagesState2, tailState) {
        {
            index: Int,
            total: Int ->
            keepPaperWindow(
                locateState,
                resolvedState2,
                messagesState2,
                tailState,
                index,
                total
            )
        }
    }
    // Hands the window effect the list state, the row ids, the row-to-message mapping, the follow
    // and detached flags, the jump and earlier-history flags, and the two callbacks through which
    // it changes the window.
    ComputerPaperWindowEffect(
        listState,
        rowIdList,
        scrollToIndex,
        hasFollow,
        detached,
        showJump,
        hasStart,
        locateForward,
        locateBackward
    )
    // Read once per composition and passed to the row content, which decides how it animates.
    val reduceMotion = rememberReduceMotion()
    // Null until the first non-empty rows of this session arrive. After that it holds the fixed
    // set of row ids that already had block content at that moment.
    val initialBlocks = remember(sessionId) {
        mutableStateOf(null as Set<String>?)
    }
    // A plain mutable set, not snapshot state, so adding to it never triggers recomposition. It is
    // recreated for each session and passed to the rows as entered.
    val openBlocks = remember(sessionId) {
        mutableSetOf<String>()
    }
    val hasRows = rows.isNotEmpty()
    // Records which rows already carried a block when the session's rows first arrived.
    LaunchedEffect(sessionId, hasRows) {
        // The null check makes this a one-time write per session. Later row changes, or blocks
        // added afterwards, never update the set.
        if (initialBlocks.value == null) {
            if (rows.isNotEmpty()) {
                val openByDefault = rows.filter { it.component2() != null }.map { it.component1().id }.toSet()
                initialBlocks.value = openByDefault
            }
        }
    }
    // Maps each delegate row's linkTaskId to its view, skipping rows without a view. It is rebuilt
    // on every composition, and if task ids repeat, toMap keeps the last one.
    val blockIndexes = rows.mapNotNull {
        val row = it.component1()
        val delegate = row.kind as? ComputerPaperRow.Kind.Delegate
        val view = delegate?.view
        if (delegate != null && view != null) {
            delegate.linkTaskId to view
        } else {
            null
        }
    }.toMap()
    // The sync loop reads the latest map through this State without being restarted.
    val seeds = rememberUpdatedState(blockIndexes)
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(listState, lifecycleOwner, sessionId) {
        // The link sync runs only while the lifecycle is at least STARTED. It is cancelled when
        // the screen stops and started again on return, and it also restarts when the session
        // changes.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            ComputerPaperLinkSync(follower, listState, seeds).run()
        }
    }
    LaunchedEffect(listState, sessionId) {
        // The third value is ignored in collect, but it is part of the Triple's equality, so a
        // viewport size change, such as the keyboard opening, also re-evaluates the pair.
        snapshotFlow {
            Triple(
                scrollOwnership.value,
                !listState.canScrollForward && !currentResolved.value.window.detached,
                (listState.layoutInfo.viewportEndOffset - listState.layoutInfo.viewportStartOffset).toDouble()
            )
        }.collect { (owned, atBottom, _) ->
            if (!owned && atBottom) {
                // Reaching the bottom of an attached window while no scroll owner is active turns
                // following back on. For example, owned=false and atBottom=true sets the flag to
                // true.
                writePaperFlag(followTail, true)
            }
        }
    }
    // Keeps the list pinned to the newest row while following the tail.
    LaunchedEffect(
        sessionId,
        rows.size,
        rows.lastOrNull()?.component1()?.id,
        messages.lastOrNull()?.text,
        showWorking,
        readPaperFlag(followTail)
    ) {
        // The keys include the last message's text, so streamed growth of the final message
        // re-pins the list. An ongoing user drag is never interrupted.
        if (listState.isScrollInProgress) {
            return@LaunchedEffect
        }
        if (!readPaperFlag(followTail)) {
            return@LaunchedEffect
        }
        if (messages.isEmpty()) {
            return@LaunchedEffect
        }
        // Waits one frame so the layout includes the newly added rows before totalItemsCount is
        // read. The flags are then checked again because the user may have scrolled during that
        // frame.
        withFrameNanos { }
        if (!readPaperFlag(followTail)) {
            return@LaunchedEffect
        }
        if (listState.isScrollInProgress) {
            return@LaunchedEffect
        }
        // Targets the last item, which is the tail spacer, with an Int.MAX_VALUE offset that the
        // list clamps to its bottom. max(..., 0) keeps an empty list at index 0.
        listState.scrollToItem(kotlin.math.max(listState.layoutInfo.totalItemsCount - 1, 0), Int.MAX_VALUE)
    }
    // The Box gives the inner list a BoxScope, so the jump button can align itself to the
    // bottom-right corner over the rows.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The surface receives the live follow flag together with the list state.
        PaperReadingSurface(
            listState,
            readPaperFlag(followTail)
        ) {
            // Positional arguments land on parameters with different names: followingTail becomes
            // atEnd, messages becomes tail, followTail becomes jumpFlag, and detached becomes
            // jumpVisible.
            ComputerPaperList(
                listState,
                rows,
                messageIndexes,
                initialBlocks,
                openBlocks,
                reduceMotion,
                onBlockButton,
                showWorking,
                followingTail,
                messages,
                this@Box,
                followTail,
                detached,
                onWindow,
                currentResolved,
                scope
            )
        }
    }
}

/**
 * Draws the rows, the optional working spinner and a tail spacer in one LazyColumn, and overlays a
 * jump button. When pressed, the button turns following on and either asks the window to move to
 * the latest messages or scrolls straight to the last item.
 */
@Composable
private fun ComputerPaperList(
    listState: LazyListState,
    rows: List<Pair<ComputerPaperRow, ComputerLinkBlockContent?>>,
    keys: Map<String, ComputerChatMessage>,
    initialBlocks: MutableState<Set<String>?>,
    entered: MutableSet<String>,
    reduceMotion: Boolean,
    onSelect: (ComputerPaperRow, String) -> Unit,
    showWorkingStatus: Boolean,
    atEnd: Boolean,
    tail: List<ComputerChatMessage>,
    scope: BoxScope,
    jumpFlag: MutableState<Boolean>,
    jumpVisible: Boolean,
    onJump: (ComputerPaperWindow) -> Unit,
    resolved: State<ComputerPaperWindow.Resolved>,
    coroutineScope: CoroutineScope
) {
    // preservePaperViewport receives the follow flag. The bottom content padding equal to the
    // composer cover lets the last row scroll clear of the composer.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .preservePaperViewport(listState, readPaperFlag(jumpFlag))
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(
            bottom = paperComposerCover()
        )
    ) {
        // Row ids are used as item keys, so they must be unique, since LazyColumn rejects
        // duplicate keys. In return, item state stays with its row when rows shift.
        val content = ComputerPaperListItemContent(rows, keys, reduceMotion, onSelect, entered, initialBlocks)
        items(rows.size, key = { rows[it].first.id }) { content.invoke(this, it) }

        // The spinner is its own keyed item, so it sits after the last row and scrolls with the
        // content.
        if (showWorkingStatus) {
            item(key = "computer-working-status") {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = QuanemexColors.textTertiary
                )
            }
        }

        // Always the final item. The 1dp height gives it a size, so scrolling to the last index
        // reliably reaches the true bottom.
        item(key = "computer-paper-tail") {
            Spacer(Modifier.height(1.dp))
        }
    }

    // Visibility comes from the scroll policy, using the following status and whether there are
    // any messages.
    AnimatedVisibility(
        visible = ComputerPaperScrollPolicy.jumpToLatestVisible(
            atEnd,
            tail.isNotEmpty()
        ),
        modifier = with(scope) { Modifier.align(Alignment.BottomEnd) }
            .padding(
                end = 16.dp,
                bottom = 12.dp + paperComposerCover()
            ),
        enter = fadeIn() + scaleIn(initialScale = 0.92f),
        exit = fadeOut() + scaleOut(targetScale = 0.92f)
    ) {
        // Turns following on before anything else. With a detached window, it asks for the window
        // at the latest messages and lets the follow effects scroll once the rows change;
        // otherwise it scrolls directly to the last item.
        ComputerJumpButton(
            {
                writePaperFlag(jumpFlag, true)
                if (jumpVisible) {
                    onJump(resolved.value.window.toLatest())
                } else {
                    coroutineScope.launch {
                        listState.scrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
                    }
                }
            }
        )
    }
}

/**
 * Centred logo and status text shown over an empty list. The spinner is added only while loading.
 */
@Composable
private fun ComputerPaperPlaceholder(
    loading: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(
            painter = painterResource(R.drawable.belmevo_logo),
            contentDescription = null,
            modifier = Modifier.size(48.dp)
        )

        Spacer(Modifier.height(18.dp))
        // loading picks the loading text; otherwise the empty-paper text is shown.
        ReadingText(
            text = if (loading) L10n.computerPaperLoading else L10n.computerPaperEmpty,
            color = QuanemexColors.textSecondary,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )

        if (loading) {
            Spacer(Modifier.height(8.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = QuanemexColors.textTertiary,
                strokeWidth = 2.dp
            )
        }
    }
}

// The ComputerPaperMessage composable, which draws one paper-style computer chat message
// with its images, tool summary, error notice and billing button.
@Composable
internal fun ComputerPaperMessage(message: ComputerChatMessage) {
    // Context and clipboard are taken from the composition for the billing and copy buttons
    // further down.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Role and card are compared as strings. A tool is decided by the activity presentation, not
    // by role alone.
    val isUser = message.role == "user"
    val isError = message.card == "error"
    val isTool = AgentActivityPresentation.isTool(message.role, message.card)
    // Keyed by message id, so a reused slot showing another message starts collapsed.
    var toolExpanded by remember(message.id) { mutableStateOf(false) }
    // When error info is present, its display text replaces the raw text, in the current language.
    val display = message.errorInfo?.displayText(message.text, L10n.isZh()) ?: message.text
    // The shown text is capped to the first 12,000 characters and then to the first 240 lines. For
    // example, 300 lines of 10 characters (3,000 characters) keeps 240 lines; a single
    // 13,000-character line is cut to 12,000.
    val text = remember(display) {
        display.take(12_000).lineSequence().take(240).joinToString("\n")
    }
    // URL of the image open full screen, or null when none is open.
    var previewImage by remember(message.id) { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (isUser) 6.dp else 0.dp, bottom = if (isUser) 6.dp else 0.dp),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
    ) {
        // Images are drawn only for plain user and assistant messages; tool and error messages
        // never show them.
        if (!isTool && !isError && message.images.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
            ) {
                message.images.forEach { image ->
                    RemoteImage(
                        url = image.url,
                        modifier = Modifier
                            .widthIn(max = 220.dp)
                            .heightIn(max = 220.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { previewImage = image.url },
                    )
                }
            }
        }
        // The full-screen viewer stays up while a URL is set; dismissing it clears the URL.
        previewImage?.let { imageUrl ->
            FullscreenImageViewer(
                imageUrl = imageUrl,
                onDismiss = { previewImage = null },
            )
        }
        // The body is skipped only for an assistant message with blank text and at least one
        // image, so image-only replies get no empty bubble.
        if (isUser || isTool || isError || text.isNotBlank() || message.images.isEmpty()) {
            if (isError) {
                // Errors are centred and selectable, with no bubble.
                SelectionContainer {
                    Text(
                        text = text,
                        color = QuanemexColors.error,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            } else if (isUser) {
                SelectionContainer {
                    // Delete is disabled, and speech uses the full message text rather than the
                    // truncated one.
                    MessageBubble(
                        raw = text,
                        isOwn = true,
                        actions = MessageActions(
                            messageId = message.id,
                            speakableText = message.text,
                            canDelete = false,
                        ),
                    )
                }
            } else if (isTool) {
                // The tool summary is parsed from the full text, not the truncated one, and
                // recomputed when the text or the language changes.
                val presentation = remember(message.text, L10n.isZh()) {
                    AgentActivityPresentation.tool(text = message.text, zh = L10n.isZh())
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Column(
                        modifier = Modifier
                            .widthIn(max = 300.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(QuanemexColors.surface)
                            .border(1.dp, QuanemexColors.textSecondary.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The whole header row toggles the details and announces the expanded or
                        // collapsed state to accessibility services.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { toolExpanded = !toolExpanded }
                                .semantics { stateDescription = if (toolExpanded) L10n.computerExpanded else L10n.computerCollapsed }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ReadingText(
                                text = presentation.title,
                                color = QuanemexColors.textPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The summary takes the remaining width when present. Otherwise a
                            // spacer does, so the chevron stays at the right edge in both cases.
                            if (presentation.summary.isNotEmpty()) {
                                ReadingText(
                                    text = presentation.summary,
                                    color = QuanemexColors.textSecondary,
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                            } else {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                            Icon(
                                imageVector = if (toolExpanded) LucideIcons.chevronUp else LucideIcons.chevronDown,
                                contentDescription = null,
                                tint = QuanemexColors.textTertiary,
                                modifier = Modifier.size(16.dp),
                            )
                        }
                        // Details, output streams and the result appear only while expanded.
                        AnimatedVisibility(visible = toolExpanded) {
                            Column(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                if (presentation.detail.isNotEmpty()) {
                                    ReadingText(
                                        text = presentation.detail,
                                        color = QuanemexColors.textTertiary,
                                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                                        fontSize = 11.sp,
                                    )
                                }
                                presentation.stdout?.let { stream ->
                                    ToolStream(label = L10n.toolStdout, streamText = stream, isError = false)
                                }
                                presentation.stderr?.let { stream ->
                                    ToolStream(label = L10n.toolStderr, streamText = stream, isError = true)
                                }
                                presentation.result?.let { result ->
                                    Column(modifier = Modifier.semantics { contentDescription = L10n.toolResult }) {
                                        ReadingText(
                                            text = L10n.toolResult,
                                            color = QuanemexColors.textTertiary,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                        Spacer(Modifier.height(6.dp))
                                        Surface(
                                            color = QuanemexColors.paperDeep,
                                            shape = RoundedCornerShape(10.dp),
                                            border = BorderStroke(1.dp, QuanemexColors.divider),
                                        ) {
                                            ReadingText(
                                                text = result,
                                                color = QuanemexColors.textPrimary,
                                                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                                                fontSize = 11.sp,
                                                modifier = Modifier.padding(8.dp),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The weighted spacer fills the rest of the row, keeping the card at its
                    // natural width of at most 300dp on the left.
                    Spacer(modifier = Modifier.weight(1f))
                }
            } else {
                SelectionContainer {
                    MessageBubble(
                        raw = text,
                        isOwn = false,
                    )
                }
            }
        }
        // For a tool message, copy appears only while it is expanded. For others, it appears only
        // when truncation changed the text. The full raw message.text is copied, not the display
        // or truncated text.
        if (if (isTool) toolExpanded else text != display) {
            TextButton(onClick = { clipboard.setText(AnnotatedString(message.text)) }) { Text(L10n.copy) }
        }
        // This button opens the in-app billing activity, unlike the paper's footer button, which
        // opens the page in a browser.
        if (message.errorInfo?.offersBilling == true) {
            TextButton(onClick = { context.startActivity(Intent(context, BillingActivity::class.java)) }) {
                Text(L10n.buyTokens)
            }
        }
    }
}

@Composable
private fun ToolStream(label: String, streamText: String, isError: Boolean) {
    // Label and stream text are merged into one content description, so accessibility services
    // read them together.
    Column(modifier = Modifier.semantics { contentDescription = toolStreamContentDescription(label, streamText) }) {
        ReadingText(
            text = label,
            color = QuanemexColors.textTertiary,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Surface(
            color = QuanemexColors.paperDeep,
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, QuanemexColors.divider),
        ) {
            ReadingText(
                text = streamText,
                color = if (isError) QuanemexColors.error else QuanemexColors.textPrimary,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                fontSize = 11.sp,
                modifier = Modifier.padding(8.dp),
            )
        }
    }
}

/**
 * For example, label "stdout" and text "ok" produce "stdout: ok".
 */
private fun toolStreamContentDescription(label: String, text: String): String = "$label: $text"

private fun isPaperExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setPaperExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun paperImageState(state: MutableState<String?>): String? = state.value

/**
 * Stores the tapped image's URL so a viewer can show it.
 */
fun onPaperImageClick(image: ComputerPaperImage, state: MutableState<String?>) {
    state.value = image.url
}

/**
 * Setting null closes any viewer that reads this state.
 */
fun clearPaperImage(state: MutableState<String?>) {
    state.value = null
}

/**
 * Error text on a lightly tinted rounded background using the error color.
 */
@Composable
private fun ErrorPaperText(text: String) {
    ReadingText(
        text,
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.error.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        QuanemexColors.error,
        16.sp,
        lineHeight = 23.sp,
    )
}

@Composable
private fun UserPaperBubble(text: String, message: ComputerChatMessage) {
    // Markdown is parsed on every composition, since this composable remembers nothing.
    val annotated = parseMarkdown(text)
    // Messages whose id starts with "local-" are shown as unconfirmed; every other id counts as
    // confirmed.
    OutgoingMessageText(
        text = annotated,
        sentAt = message.sentAt,
        confirmed = !message.id.startsWith("local-"),
        color = Color(0xFF1F2329),
        modifier = Modifier
            .widthIn(max = 300.dp)
            .clip(quanemexUserBubbleShape)
            .background(quanemexUserBubbleFill)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 22.sp,
    )
}

/**
 * Flips the flag, so true becomes false and false becomes true.
 */
fun toggleExpanded(state: MutableState<Boolean>) {
    setPaperExpanded(state, !isPaperExpanded(state))
}

/**
 * Announces expanded or collapsed from the current flag value.
 */
fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.setExpandedStateDescription(
    state: MutableState<Boolean>,
) {
    stateDescription = if (isPaperExpanded(state)) L10n.computerExpanded else L10n.computerCollapsed
}

/**
 * A divider above selectable tool detail text.
 */
@Composable
private fun AnimatedVisibilityScope.ToolDetailsColumn(
    tool: AgentActivityPresentation.Tool,
) {
    Column {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp),
            color = QuanemexColors.divider,
        )
        SelectionContainer {
            ToolDetailText(tool)
        }
    }
}

@Composable
fun ToolDetailText(tool: AgentActivityPresentation.Tool) {
    // heightIn comes before verticalScroll, so the viewport is capped at 240dp and longer detail
    // scrolls inside it.
    ReadingText(
        text = tool.detail,
        modifier = Modifier
            .heightIn(max = 240.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = QuanemexColors.textSecondary,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
    )
}

@Composable
private fun MarkdownBlock(text: String) {
    // Markdown with a transparent inline-code background, padded vertically by 4dp.
    Box(Modifier.padding(vertical = 4.dp)) {
        MarkdownContent(
            text = text,
            textColor = QuanemexColors.textPrimary,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            inlineCodeBackground = Color.Transparent,
        )
    }
}

private fun copyMessageText(clipboard: ClipboardManager, message: ComputerChatMessage) {
    // Copies the full raw text, not a truncated one.
    val text = AnnotatedString(message.text)
    clipboard.setText(text)
}

/**
 * Opens the billing page through a VIEW intent, which the system hands to a browser.
 */
fun openBilling(context: Context) {
    context.startActivity(
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://app.example/dashboard/billing"),
        ),
    )
}

@Composable
private fun ComputerJumpButton(onClick: () -> Unit) {
    // A 36dp round button with a shadow. The shadow is drawn before the clip, so it is not clipped
    // away.
    Box(
        modifier = Modifier
            .size(36.dp)
            .shadow(elevation = 6.dp, shape = CircleShape)
            .clip(CircleShape)
            .background(Color(0xFFFAFAFA))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = LucideIcons.chevronDown,
            contentDescription = L10n.chatScrollToBottom,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF6B6B6B),
        )
    }
}

/**
 * Prompts the user to install the desktop app and opens its download page.
 */
@Composable
private fun ComputerInstallAd(
    modifier: Modifier = Modifier,
) {
    // Context for the download button's intent.
    val context = LocalContext.current
    Column(
        modifier = modifier.padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = LucideIcons.laptop,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = QuanemexColors.textTertiary,
        )
        Spacer(Modifier.height(16.dp))
        ReadingText(
            text = L10n.computerInstallTitle,
            color = QuanemexColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        ReadingText(
            text = L10n.computerInstallBody,
            color = QuanemexColors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        FeatureRow(L10n.computerFeatureRemote)
        Spacer(Modifier.height(10.dp))
        FeatureRow(L10n.computerFeatureAgents)
        Spacer(Modifier.height(10.dp))
        FeatureRow(L10n.computerFeatureLocal)
        Spacer(Modifier.height(24.dp))

        Button(
            // Opens the download page in a browser.
            onClick = remember(context) {
                {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://app-download.example/download"))
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = QuanemexColors.brand,
            ),
        ) {
            ReadingText(
                text = L10n.comingSoon,
                fontWeight = FontWeight.SemiBold,
            )
        }

    }
}

/**
 * Leading gap in dp between a feature row's check icon and its text.
 */
internal const val COMPUTER_CONTENT_LEADING_PADDING_DP = 8f

@Composable
private fun FeatureRow(text: String) {
    // The icon is nudged down by 2dp to sit level with the first line of text.
    Row(modifier = Modifier.fillMaxWidth()) {
        Icon(
            imageVector = LucideIcons.Check,
            contentDescription = null,
            tint = QuanemexColors.brand,
            modifier = Modifier
                .padding(top = 2.dp)
                .size(14.dp)
        )
        ReadingText(
            text = text,
            modifier = Modifier.padding(start = COMPUTER_CONTENT_LEADING_PADDING_DP.dp),
            fontSize = 14.sp,
            color = QuanemexColors.textPrimary
        )
    }
}

// Readers and setters for the state held by the paper screen, its list and its messages.
private fun computerPaperState0(state: State<Boolean>) = state.value
private fun computerPaperState1(state: State<Boolean>) = state.value
private fun computerPaperState2(state: State<List<ComputerChatMessage>>) = state.value
private fun computerPaperState3(state: State<String>) = state.value
private fun computerPaperState4(state: State<ComputerErrorInfo?>) = state.value
private fun computerPaperState5(state: State<Boolean>) = state.value
private fun computerPaperState6(state: State<String?>) = state.value
private fun computerPaperState7(state: State<Int>) = state.value
private fun computerPaperState8(state: State<ComputerCapabilityLimit?>) = state.value
private fun computerPaperState9(state: State<ComputerPendingApproval?>) = state.value
private fun computerPaperState10(state: State<ComputerApprovalState?>) = state.value
private fun computerPaperState11(state: State<Int>) = state.value
private fun computerPaperState12(state: State<ComputerServiceCapabilities>) = state.value
private fun computerPaperState13(state: State<Map<String, LinkTaskView>>) = state.value
private fun computerPaperState14(state: State<Map<String, String>>) = state.value
private fun computerPaperState15(state: State<Map<String, String>>) = state.value
private fun computerPaperState16(state: State<Map<String, String>>) = state.value
private fun computerPaperState17(state: State<Map<String, String>>) = state.value
private fun computerPaperState18(state: State<Map<String, ComputerObservation>>) = state.value
private fun computerPaperState19(state: State<Set<String>>) = state.value
private fun computerPaperState20(state: State<Map<String, String>>) = state.value
private fun computerPaperState21(state: State<Set<String>>) = state.value
private fun computerPaperState23(state: State<Boolean>) = state.value
/**
 * Writes through intValue, avoiding boxing of the Int.
 */
private fun computerPaperSetIndex27(state: MutableIntState, value: Int) { state.intValue = value }
private fun computerPaperSetWindow30(state: MutableState<ComputerPaperWindow>, value: ComputerPaperWindow) { state.value = value }
private fun computerPaperState38(state: State<String>) = state.value
private fun computerPaperState39(state: State<Boolean>) = state.value
private fun computerPaperState40(state: State<Boolean>) = state.value
private fun computerPaperListState65(state: State<ComputerPaperWindow.Resolved>) = state.value
private fun computerPaperListState72(state: State<Boolean>) = state.value
private fun computerPaperListState73(state: State<List<ComputerChatMessage>>) = state.value
private fun computerPaperListState74(state: State<Int>) = state.value
private fun computerPaperListSetSelection106(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun computerPaperMessageSetText137(state: MutableState<String>, value: String) { state.value = value }

/**
 * The Computer agent's screen: the paper of the chosen conversation and the composer under it,
 * with the computer, conversation and mode controls in the header.
 */
@Composable
fun ComputerChatScreen(viewModel: ComputerViewModel, onMode: () -> Unit, onHome: () -> Unit) {
    // Calls enter once for each view model instance, not on every recomposition.
    LaunchedEffect(viewModel) { viewModel.enter() }
    val online by viewModel.online.collectAsState()
    val sending by viewModel.sending.collectAsState()
    val title by viewModel.title.collectAsState()
    // rememberSaveable keeps an unsent draft across configuration changes.
    var draft by rememberSaveable { mutableStateOf("") }
    // The sessions dialog flag is not saved, so the dialog closes after a configuration change.
    var sessions by remember { mutableStateOf(false) }
    // imePadding keeps the composer above the soft keyboard.
    Column(Modifier.fillMaxSize().background(QuanemexColors.SurfaceLight).imePadding()) {
        // The pill reports connected and the confirmed "computer" mode only while online; offline,
        // the confirmed mode is null.
        QuanemexHeader(
            pill = ConnectionPillState(
                connectionState = if (online) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED,
                selectedMode = "computer", confirmedMode = "computer".takeIf { online },
                pluginConnected = online, isReadOnly = false, agentMode = "computer", agentOnline = online,
            ),
            onModePillClick = onMode,
            title = { ReadingText(title.ifBlank { L10n.computerTitle }, Modifier) },
            trailing = {
                Row {
                    // Reloads the session list and then opens the dialog, which shows the list as
                    // it is collected.
                    IconButton(onClick = { viewModel.reloadSessions(); sessions = true }) { Icon(LucideIcons.History, contentDescription = null) }
                    IconButton(onClick = { viewModel.newSession() }) { Icon(LucideIcons.plus, contentDescription = null) }
                    IconButton(onClick = onHome) { Icon(LucideIcons.home, contentDescription = null) }
                }
            },
        )
        AgentComputerMenu(compact = true)
        // The paper takes all height between the menu and the composer.
        ComputerPaper(viewModel, Modifier.weight(1f))
        // Sending is allowed only with a non-blank draft and no send already in progress. The
        // draft is cleared only when send returns true, so a refused send keeps the text.
        ManagedAgentComposer(
            value = draft,
            onValueChange = { draft = it },
            placeholder = L10n.messagePlaceholder,
            enabled = !sending && draft.isNotBlank(),
            onSend = { if (viewModel.send(draft)) draft = "" },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            enabledAttachments = false,
        )
    }
    if (sessions) {
        // The session list is collected only while the dialog is open.
        val list by viewModel.sessions.collectAsState()
        AlertDialog(
            onDismissRequest = { sessions = false },
            confirmButton = { TextButton(onClick = { sessions = false }) { ReadingText(L10n.btnDismiss, Modifier) } },
            text = {
                LazyColumn {
                    // Shows the title, or the id when the title is null or blank. A tap closes the
                    // dialog and loads that session.
                    items(list) { session ->
                        ReadingText(
                            session.title?.ifBlank { null } ?: session.id,
                            Modifier.fillMaxWidth().clickable { sessions = false; viewModel.loadSession(session.id) }.padding(vertical = 10.dp),
                        )
                    }
                }
            },
        )
    }
}

