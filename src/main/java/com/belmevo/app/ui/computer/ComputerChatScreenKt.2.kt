@file:JvmName("ComputerChatScreenKt")

package com.belmevo.app.ui.computer

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.belmevo.app.ui.cc.CCPaperWindowRequest
import com.belmevo.app.ui.chat.QuanemexStickyPrompt
import com.belmevo.app.ui.chat.QuanemexStickyPromptPolicy
import com.belmevo.app.ui.chat.QuanemexStickyPromptPublisher
import com.belmevo.app.ui.chat.QuanemexStickyPromptState
import com.belmevo.app.ui.chat.PaperReadingSurface
import com.belmevo.app.ui.chat.PaperScrollOwnership
import com.belmevo.app.ui.chat.PushReadPaint
import kotlinx.coroutines.flow.StateFlow

private fun `ComputerPaper$lambda$60$lambda$59$lambda$50$lambda$49$lambda$48$lambda$47`(state: MutableState<Int>) {
    // Increments the counter held in the state by one.
    `ComputerPaper$lambda$43`(state, `ComputerPaper$lambda$42`(state) + 1)
}

private fun `ComputerPaper$lambda$60$lambda$59$lambda$56$lambda$52$lambda$51`(
    model: ComputerViewModel,
    state: State<List<ComputerChatMessage>>,
    id: String
): Int? {
    return model.position(`ComputerPaper$lambda$2`(state), id)
}

private fun `ComputerPaper$lambda$60$lambda$59$lambda$56$lambda$54$lambda$53`(
    state: MutableState<ComputerPaperWindow>,
    window: ComputerPaperWindow
) {
    `ComputerPaper$lambda$30`(state, window)
}

// Opens the billing page in the browser.
private fun `ComputerPaper$lambda$60$lambda$59$lambda$58$lambda$57`(context: Context) {
    context.startActivity(
        Intent("android.intent.action.VIEW", Uri.parse("https://app.example/dashboard/billing"))
    )
}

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
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Every new session starts out following the tail.
    val followTail = remember(sessionId) {
        mutableStateOf(true)
    }
    val currentResolved = rememberUpdatedState(resolved)
    val scrollOwnership = PaperScrollOwnership(
        listState,
        {
            `ComputerPaperList$lambda$67$lambda$66`(followTail)
        },
        { `ComputerPaperList$lambda$69$lambda$68`(currentResolved, followTail, it) }
    )
    val isScrollOwned by remember {
        derivedStateOf {
            `ComputerPaperList$lambda$71$lambda$70`(listState)
        }
    }
    val currentAll = rememberUpdatedState(allMessages)
    val detached = resolved.window.detached
    // Counts as following only while scroll is owned and the window is not detached.
    val followingTail = isScrollOwned && !detached
    PushReadPaint(
        "computer",
        listState,
        followingTail
    )
    val sends by sendCount.collectAsState()
    val latestAfterSend = sends
    LaunchedEffect(latestAfterSend) {
        // A new send count may move the window. A detached window turns tail following back on, so
        // the new send shows up at the bottom.
        val afterSend = currentResolved.value.window.afterSends(sends)
        if (afterSend != currentResolved.value.window) {
            if (currentResolved.value.window.detached) {
                `ComputerPaperList$lambda$64`(followTail, true)
            }
            onWindow(afterSend)
        }
    }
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
    val promptsByRow = remember(rows, messageIndexes) {
        rows.mapNotNull { rowState ->
            val row = rowState.component1()
            val content = rowState.component2()
            val message = messageIndexes.get(row.id)
            // Only plain user messages, rows with no block content, become sticky prompts.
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
    val rowIds = remember(rows) {
        rows.map {
            it.component1().id
        }
    }
    // A window that does not begin at message 0 may hide the owner of the first visible prompt.
    val unknownOwner = resolved.start > 0
    val positionOf = remember(rows) {
        {
            id: String ->
            `ComputerPaperList$lambda$86$lambda$85`(
                rows,
                id
            )
        }
    }
    val setFollowTail = remember(followTail) {
        {
            `ComputerPaperList$lambda$88$lambda$87`(
                followTail
            )
        }
    }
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
    val supplierState = stickyPrompt
    if (supplierState != null) {
        val start = resolved.start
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
        // An owner from before the window is supplied only when the prompt is unknown and the
        // window starts past 0. Otherwise null is supplied.
        val unknown = supplierState.unknown && resolved.start > 0
        LaunchedEffect(supplierState, ownerBefore, unknown) {
            val prompt = if (unknown) ownerBefore else null
            supplierState.supply(
                "computer",
                prompt
            ) {
                val ownerId = prompt?.id
                if (ownerId != null) {
                    position(
                            ownerId
                        )?.let {
                            `ComputerPaperList$lambda$64`(followTail, false)
                            onWindow(currentResolved.value.window.locate(`ComputerPaperList$lambda$73`(currentAll), it))
                        }
                }
            }
        }
    }
    val locateId = resolved.window.locateId
    LaunchedEffect(locateId, rows) {
        if (locateId == null) {
            return@LaunchedEffect
        }
        // If the row is not loaded yet, locateId is kept, and the effect runs again when rows
        // change.
        val index = rows.indexOfFirst { it.component1().id == locateId }
        if (index < 0) {
            return@LaunchedEffect
        }
        listState.scrollToItem(index = index)
        // Clears locateId only after the scroll, so each request scrolls once.
        onWindow(currentResolved.value.window.copy(locateId = null))
    }
    val start = resolved.start
    val messageIndexList = remember(rows, start, messages) {
        // putIfAbsent keeps the first index when an id repeats. Indexes are absolute across all
        // messages: with start 40, the third windowed message maps to 42. Rows without a
        // messageId, or with one outside the window, map to null.
        val rowMessageIds = HashMap<String, Int>(messages.size * 2)
        messages.forEachIndexed { index, message ->
            rowMessageIds.putIfAbsent(message.id, start + index)
        }
        rows.map {
            val messageId = it.component1().messageId
            messageId?.let(rowMessageIds::get)
        }
    }
    val rowIdList = remember(rows) {
        rows.map {
            it.component1().id
        }
    }
    val scrollToIndex = remember(messageIndexList) {
        {
            index: Int ->
            `ComputerPaperList$lambda$99$lambda$98`(messageIndexList, index)
        }
    }
    val hasFollow = `ComputerPaperList$lambda$63`(followTail)
    // The jump control stays hidden while a locate request is pending.
    val showJump = locateId == null && (!`ComputerPaperList$lambda$63`(followTail) || isScrollOwned)
    val hasStart = resolved.start > 0
    val locateMessage = onWindow
    val resolvedState = currentResolved
    val messagesState = currentAll
    val locateForward = remember(locateMessage, resolvedState, messagesState) {
        {
            request: CCPaperWindowRequest ->
            `ComputerPaperList$lambda$101$lambda$100`(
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
    val locateBackward = remember(locateState, resolvedState2, messagesState2, tailState) {
        {
            index: Int,
            total: Int ->
            `ComputerPaperList$lambda$103$lambda$102`(
                locateState,
                resolvedState2,
                messagesState2,
                tailState,
                index,
                total
            )
        }
    }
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
    val reduceMotion = rememberReduceMotion()
    val initialBlocks = remember(sessionId) {
        mutableStateOf(null as Set<String>?)
    }
    val openBlocks = remember(sessionId) {
        mutableSetOf<String>()
    }
    val hasRows = rows.isNotEmpty()
    // Records which rows already carried a block when the session's rows first arrived.
    LaunchedEffect(sessionId, hasRows) {
        if (`ComputerPaperList$lambda$105`(initialBlocks) == null) {
            if (rows.isNotEmpty()) {
                val openByDefault = rows.filter { it.component2() != null }.map { it.component1().id }.toSet()
                `ComputerPaperList$lambda$106`(initialBlocks, openByDefault)
            }
        }
    }
    // Only delegate rows that carry a view are seeded. If a linkTaskId repeats, toMap keeps the
    // last one.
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
    // The follower reads the newest seeds through this state and is not restarted when they
    // change.
    val seeds by rememberUpdatedState(blockIndexes)
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(listState, lifecycleOwner, sessionId) {
        // The follower runs only while STARTED. It is cancelled on stop and started again on
        // return.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            follower.run(
                listState,
                { seeds }
            )
        }
    }
    LaunchedEffect(listState, sessionId) {
        // Once the user no longer owns the scroll and the list sits at the bottom of an attached
        // window, tail following resumes.
        snapshotFlow {
            Triple(
                scrollOwnership.value,
                !listState.canScrollForward && !currentResolved.value.window.detached,
                (listState.layoutInfo.viewportEndOffset - listState.layoutInfo.viewportStartOffset).toDouble()
            )
        }.collect { (owned, atBottom, _) ->
            if (!owned && atBottom) {
                `ComputerPaperList$lambda$64`(followTail, true)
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
        `ComputerPaperList$lambda$63`(followTail)
    ) {
        // Never pulls the list to the bottom while a scroll is under way, so a user drag is not
        // fought.
        if (listState.isScrollInProgress) {
            return@LaunchedEffect
        }
        if (!`ComputerPaperList$lambda$63`(followTail)) {
            return@LaunchedEffect
        }
        if (messages.isEmpty()) {
            return@LaunchedEffect
        }
        // Waits one frame so the rows just added are laid out before scrolling to the end.
        // Following or a user drag can change during that frame, so both are checked again below.
        withFrameNanos { }
        if (!`ComputerPaperList$lambda$63`(followTail)) {
            return@LaunchedEffect
        }
        if (listState.isScrollInProgress) {
            return@LaunchedEffect
        }
        // Int.MAX_VALUE as the offset brings the end of the last item into view, not just its top.
        // max(..., 0) turns an empty list (count 0, index -1) into index 0.
        listState.scrollToItem(kotlin.math.max(listState.layoutInfo.totalItemsCount - 1, 0), Int.MAX_VALUE)
    }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        PaperReadingSurface(
            listState,
            `ComputerPaperList$lambda$63`(followTail)
        ) {
            `ComputerPaperList$lambda$127$lambda$126`(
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
