/*
 * Drives a sticky previous-question prompt backed by cloud history, and the search that scrolls
 * the chat list to that question. While the sticky state reports the prompt unknown and no locate
 * request exists, a one-shot lookup fills a result that is reset whenever the scope or oldest
 * loaded key changes. That result, or the controller's active request, picks the prompt text
 * published to the sticky state. Tapping the prompt starts a controller request, which a second
 * effect carries out by asking for stored rows, paging older history and scrolling once the policy
 * reports the target has landed. Each locate run calls beginNavigation, then commitNavigation
 * exactly once, and ends with controller.finish unless it is cancelled.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.Composable
import com.belmevo.app.util.L10n
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/**
 * Prompt id used while the target question has no known id, whether it is loading or has failed.
 */
private const val PENDING_PROMPT_ID = "__quanemex-cloud-prompt-pending__"

/**
 * Upper bound for each wait on stored rows, an older page or the target being measured; expiry
 * finishes the request as failed.
 */
private const val LOCATE_PAINT_TIMEOUT_MS = 15_000L

@Composable
internal fun QuanemexCloudPromptLocator(
    state: QuanemexStickyPromptState?,
    controller: QuanemexCloudPromptLocateController,
    enabled: Boolean,
    historyScope: String,
    hasOlder: Boolean,
    oldestKey: String?,
    rowKeys: List<String>,
    userKeys: Set<String>,
    boundaryKey: String?,
    list: LazyListState,
    loader: PaperHistoryLoader,
    lazyIndexOf: (String) -> Int,
    lookup: suspend () -> QuanemexCloudPromptLookup,
    loadOlder: suspend () -> Boolean,
    locateStored: suspend (String) -> Boolean = { false },
    onLocate: () -> Unit,
) {
    // With no sticky state there is nothing to publish, so no effects are set up.
    state ?: return

    // Leaving composition or swapping the controller cancels any running request.
    DisposableEffect(controller) { onDispose { controller.cancel() } }

    val rawRequest = controller.request
    // A request made for another scope, or while disabled, is stale; it is cancelled after this
    // composition applies, and request below already ignores it.
    if (rawRequest != null && (!enabled || rawRequest.scope != historyScope)) {
        SideEffect { controller.cancel() }
    }

    // Keyed on scope and oldest key, so a new page or scope drops the old result and allows a
    // fresh lookup.
    val lookupState = remember(historyScope, oldestKey) {
        mutableStateOf<QuanemexCloudPromptLookup?>(null)
    }
    val unknown = enabled && state.unknown
    // Looks up at most once per key set, skipping while a locate request exists or a result is
    // held. Cancellation is rethrown so a restarted effect is not recorded as Unavailable; any
    // other error becomes Unavailable.
    LaunchedEffect(historyScope, oldestKey, unknown, rawRequest == null) {
        if (!unknown || rawRequest != null || lookupState.value != null) return@LaunchedEffect
        lookupState.value = try {
            lookup()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            QuanemexCloudPromptLookup.Unavailable
        }
    }

    val request = rawRequest?.takeIf { enabled && it.scope == historyScope }
    // An active request takes precedence over the lookup; for example, a failed request shows the
    // failure text under its target id, or under the pending id if it had none.
    val prompt = when {
        !enabled -> null
        request != null -> {
            val text = when {
                request.failed -> L10n.quanemexPreviousQuestionFailed
                request.targetText != null ->
                    QuanemexStickyPromptPolicy.preview(request.targetText)
                else -> L10n.quanemexPreviousQuestionLoading
            }
            QuanemexStickyPrompt(request.targetId ?: PENDING_PROMPT_ID, text)
        }
        !unknown -> null
        else -> when (val result = lookupState.value) {
            null -> QuanemexStickyPrompt(
                id = PENDING_PROMPT_ID,
                text = L10n.quanemexPreviousQuestionLoading,
            )
            is QuanemexCloudPromptLookup.Found -> QuanemexStickyPrompt(
                id = result.id,
                text = QuanemexStickyPromptPolicy.preview(result.text),
            )
            // The lookup reached the start of history, so there is no earlier question and no
            // prompt.
            QuanemexCloudPromptLookup.HistoryStart -> null
            QuanemexCloudPromptLookup.Unavailable -> QuanemexStickyPrompt(
                id = PENDING_PROMPT_ID,
                text = L10n.quanemexPreviousQuestionFailed,
            )
        }
    }

    // Captured at composition, so the tap action uses the result as of the last composition.
    val found = lookupState.value as? QuanemexCloudPromptLookup.Found
    val currentBoundary by rememberUpdatedState(boundaryKey)
    val currentScope by rememberUpdatedState(historyScope)
    SideEffect {
        // Publish the cloud prompt; its action starts a locate request unless one
        // is already running for the current scope.
        state.supply("cloud", prompt) {
            // Only a request for the current scope counts. A running request makes the tap a
            // no-op, a failed one is retried with its own target and boundary, and with none a new
            // one starts from the lookup result, whose id and text may be null.
            val latest = controller.request?.takeIf { it.scope == currentScope }
            when {
                latest == null || latest.failed -> {
                    if (latest != null) {
                        controller.start(
                            latest.scope,
                            latest.targetId,
                            latest.targetText,
                            latest.boundary,
                        )
                    } else {
                        controller.start(
                            currentScope,
                            found?.id,
                            found?.text,
                            currentBoundary,
                        )
                    }
                }
            }
        }
    }

    // Locate the requested prompt: load its stored rows if needed, page older
    // history until the target lands, then scroll to it.
    val latestRowKeys by rememberUpdatedState(rowKeys)
    val latestUserKeys by rememberUpdatedState(userKeys)
    val latestHasOlder by rememberUpdatedState(hasOlder)
    val latestOldestKey by rememberUpdatedState(oldestKey)
    val latestLazyIndexOf by rememberUpdatedState(lazyIndexOf)
    val latestLoadOlder by rememberUpdatedState(loadOlder)
    val latestLocateStored by rememberUpdatedState(locateStored)
    val latestOnLocate by rememberUpdatedState(onLocate)
    // Restarts whenever the request object or loader changes; the updated states above let the
    // loop read fresh rows and callbacks without restarting it.
    LaunchedEffect(request, loader) {
        val active = request?.takeIf { !it.failed } ?: return@LaunchedEffect
        var current = active
        var storedChecked = false
        var committed = false
        latestOnLocate()
        loader.beginNavigation()
        // Guards commitNavigation so every exit path, including the finally block, commits only
        // once.
        fun commitOnce() {
            if (!committed) {
                committed = true
                loader.commitNavigation()
            }
        }
        try {
            while (true) {
                // Stored rows are requested at most once per run, and only when the target is not
                // already a row; a true answer waits for the row to appear.
                current.targetId?.let { targetId ->
                    if (!storedChecked && targetId !in latestRowKeys) {
                        storedChecked = true
                        if (latestLocateStored(targetId)) {
                            withTimeout(LOCATE_PAINT_TIMEOUT_MS) {
                                snapshotFlow { targetId in latestRowKeys }
                                    .first { it }
                            }
                        }
                    }
                }
                // The policy decides from the current rows, user keys and request boundary whether
                // the target is present, lost or needs older history.
                when (
                    val step = QuanemexCloudPromptPolicy.locateStep(
                        latestRowKeys,
                        latestUserKeys,
                        current.boundary,
                        current.targetId,
                    )
                ) {
                    is QuanemexCloudLocateStep.Land -> {
                        val target = step.key
                        commitOnce()
                        // Waits until the target index lies inside the measured item count, so the
                        // scroll addresses a real item.
                        withTimeout(LOCATE_PAINT_TIMEOUT_MS) {
                            snapshotFlow {
                                latestLazyIndexOf(target).takeIf {
                                    // Wait until the index lies inside the measured list.
                                    it in 0 until list.layoutInfo.totalItemsCount
                                }
                            }.first { it != null }!!
                        }
                        list.locateScrollToItem({
                            latestLazyIndexOf(target)
                        })
                        controller.finish(current, false)
                        return@LaunchedEffect
                    }
                    QuanemexCloudLocateStep.Lost -> {
                        controller.finish(current, true)
                        commitOnce()
                        return@LaunchedEffect
                    }
                    QuanemexCloudLocateStep.LoadOlder -> {
                        if (!latestHasOlder) {
                            // History is exhausted: this counts as failure when there is a target,
                            // while a request without a target ends without failure.
                            controller.finish(current, current.targetId != null)
                            commitOnce()
                            return@LaunchedEffect
                        }
                        // Oldest key before paging; a change to it signals that the older page
                        // arrived.
                        val before = latestOldestKey
                        if (!latestLoadOlder()) {
                            controller.finish(current, true)
                            commitOnce()
                            return@LaunchedEffect
                        }
                        // Wait until the older page has arrived or no older history remains.
                        withTimeout(LOCATE_PAINT_TIMEOUT_MS) {
                            snapshotFlow {
                                before != latestOldestKey || !latestHasOlder
                            }.first { it }
                        }
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so it must be caught first;
            // here it marks the request failed instead of propagating.
            controller.finish(current, true)
            commitOnce()
        } catch (error: CancellationException) {
            // Real cancellation, such as a new request or leaving composition, commits navigation
            // but rethrows without finishing the request.
            commitOnce()
            throw error
        } catch (e: Exception) {
            controller.finish(current, true)
            commitOnce()
        } finally {
            // Covers any remaining exit path; it does nothing after an earlier commit.
            commitOnce()
        }
    }
}
