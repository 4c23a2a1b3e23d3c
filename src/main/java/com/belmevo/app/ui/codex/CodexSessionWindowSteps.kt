/*
 * Builds and draws the footer rows at the end of the sessions sidebar. rememberCodexWindowSteps
 * holds the step states for loading earlier sessions and for searching the computer. It runs the
 * suspend loaders in a remembered coroutine scope and records the session keys present before each
 * call, so that after a success the newly appeared keys can be turned into a loaded-count
 * feedback. Footer variants, reveal pages and auto-search decisions come from
 * CodexSessionWindowPolicy. codexWindowFooterItems then turns the resulting CodexWindowSteps into
 * lazy-list items, deciding whether the feedback gets its own caption or replaces the idle label
 * of the step that produced it.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionWindow
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns all footer state for one sidebar instance: the Show-earlier step state,
 * computer-search step states and outcomes per trimmed query, the auto-search
 * latch, the loaded-feedback baseline and the observed window pages.
 */
@Composable
internal fun rememberCodexWindowSteps(
    sessions: List<CCSession>,
    sections: CodexSidebarSections,
    paintRows: List<CodexSidebarPaintRow>,
    query: String,
    collapsedFolders: Map<String, Boolean>,
    folderRevealPages: SnapshotStateMap<String, Int>,
    sessionWindow: CodexSessionWindow?,
    onLoadEarlier: (suspend () -> Boolean)?,
    onSearchComputer: (suspend (String) -> CodexRemoteSearchOutcome)?,
    refreshing: Boolean,
): CodexWindowSteps {
    // The window is null unless at least one loader callback exists, so with neither callback
    // every policy call below sees no window.
    val window: CodexSessionWindow? =
        if (onLoadEarlier != null || onSearchComputer != null) sessionWindow else null
    val scope = rememberCoroutineScope()
    // Trimming lets " foo " and "foo" share one entry in searchStates and searchOutcomes and one
    // auto-search decision.
    val normalizedQuery = query.trim()
    // The search coroutine reads this holder when it finishes, so it compares its term with the
    // query current at that moment rather than the one captured at launch.
    val latestQuery = rememberUpdatedState(normalizedQuery)
    val queryActive = normalizedQuery.isNotEmpty()
    // Counts local matches, with current counting as one when present. Example: current set, 2
    // pinned, folders holding 3 and 1 sessions, no archived gives 7. It is recomputed only when
    // the sections instance changes.
    val localMatchCount = remember(sections) {
        (if (sections.current != null) 1 else 0) +
                sections.pinned.size +
                sections.folders.sumOf { it.sessions.size } +
                sections.archived.size
    }

    // Step state of Show earlier; computer-search step state is kept per trimmed query below.
    val earlierState = remember { mutableStateOf(CodexWindowStepState.Idle) }
    // Keys of the sessions present before the last successful load-more/search;
    // null keeps the loaded feedback disarmed.
    val settleBaseline = remember { mutableStateOf<Set<String>?>(null) }
    // Records which step armed the baseline; codexWindowFooterItems uses it to choose which step
    // row can absorb the feedback.
    val settleSource = remember { mutableStateOf(CodexLoadedSource.List) }
    // A query change or a refresh disarms the loaded feedback.
    LaunchedEffect(normalizedQuery) { settleBaseline.value = null }
    // Only the change to true clears the baseline; the end of a refresh leaves it as it is.
    LaunchedEffect(refreshing) { if (refreshing) settleBaseline.value = null }
    // Entries are keyed by trimmed query and are never removed here, so returning to an earlier
    // query shows its old state and outcome.
    val searchStates = remember { mutableStateMapOf<String, CodexWindowStepState>() }
    val searchOutcomes = remember { mutableStateMapOf<String, CodexRemoteSearchOutcome>() }
    // Dedupes the automatic computer search until the query is cleared.
    val debugAutoSearched = remember { mutableStateOf(false) }
    // The guards run in order: no callback, empty term, then a search already Loading for this
    // same term. Different terms can therefore be in flight at once.
    fun searchOnComputer(term: String) {
        if (onSearchComputer == null) return
        if (term.isEmpty()) return
        if (searchStates[term] == CodexWindowStepState.Loading) return
        searchStates[term] = CodexWindowStepState.Loading
        // Snapshot of the keys before the call; it becomes the baseline only if the call succeeds.
        val before = sessions.mapTo(HashSet()) { it.key }
        // Disarming at the start hides old feedback while this call runs.
        settleBaseline.value = null
        scope.launch {
            val outcome = onSearchComputer(term)
            searchOutcomes[term] = outcome
            // The outcome is stored even on failure, so searchFooter can still read it for this
            // term.
            searchStates[term] = if (outcome.succeeded) CodexWindowStepState.Idle
            else CodexWindowStepState.Failed
            // Arm the loaded feedback only while the search still matches the current query.
            if (outcome.succeeded && term == latestQuery.value) {
                settleSource.value = CodexLoadedSource.Search
                settleBaseline.value = before
            }
        }
    }
    // Uses one shared state, and only Loading blocks a call, so clicking a Failed row retries.
    fun loadEarlier() {
        if (onLoadEarlier == null) return
        if (earlierState.value == CodexWindowStepState.Loading) return
        earlierState.value = CodexWindowStepState.Loading
        val before = sessions.mapTo(HashSet()) { it.key }
        settleBaseline.value = null
        scope.launch {
            val grew = onLoadEarlier()
            // A false result counts as failure. The row then reads Failed until the window pages
            // change and the effect below resets it.
            earlierState.value = if (grew) CodexWindowStepState.Idle else CodexWindowStepState.Failed
            if (grew) {
                settleSource.value = CodexLoadedSource.List
                settleBaseline.value = before
            }
        }
    }

    // The latch resets only when the query becomes empty, so moving from one non-empty query to
    // another does not allow a second auto-search.
    LaunchedEffect(queryActive) {
        if (!queryActive) debugAutoSearched.value = false
    }

    // When the policy allows it, search the computer automatically after a short
    // debounce, at most once until the query is cleared.
    LaunchedEffect(normalizedQuery, localMatchCount, window) {
        // Any change to the query, the match count or the window restarts this effect and cancels
        // a pending delay, which is what makes the delay act as a debounce.
        if (onSearchComputer == null) return@LaunchedEffect
        val step = searchStates[normalizedQuery] ?: CodexWindowStepState.Idle
        if (!CodexSessionWindowPolicy.shouldAutoSearch(
                        window = window,
                        query = normalizedQuery,
                        localMatches = localMatchCount,
                        state = step,
                        alreadyAutoSearched = debugAutoSearched.value,
                )
        ) {
            return@LaunchedEffect
        }
        // Typing again within 600 ms cancels the effect here, before the latch is set.
        delay(600)
        // The latch is set before the call, so it stays set even if searchOnComputer returns early
        // on one of its guards.
        debugAutoSearched.value = true
        searchOnComputer(normalizedQuery)
    }

    // Holds the pages value last reconciled; starting at the current value means the first effect
    // run sees no change.
    var seenWindowPages by remember { mutableStateOf(window?.pages) }
    LaunchedEffect(window?.pages, sessions.size) {
        // "__codex_list__" is the folderRevealPages key for the top-level list; a missing entry
        // counts as 0 reveal pages.
        val reveal = folderRevealPages["__codex_list__"] ?: 0
        val grown = CodexSessionWindowPolicy.revealPagesAfterWindowChange(
                previousPages = seenWindowPages,
                newPages = window?.pages,
                totalRows = sessions.size,
                currentRevealPages = reveal,
        )
        // Writes only on a real change, so the map is not touched when the policy keeps the count.
        if (grown != reveal) folderRevealPages["__codex_list__"] = grown
        if (seenWindowPages != window?.pages) {
            // The window changed, so an old Failed belongs to a window that is gone:
            // reset it rather than leave Show earlier failed.
            if (earlierState.value == CodexWindowStepState.Failed) earlierState.value = CodexWindowStepState.Idle
            seenWindowPages = window?.pages
        }
    }
    // Show earlier only applies when an earlier-page loader exists.
    val listFooter = CodexSessionWindowPolicy.listFooter(
            if (onLoadEarlier != null) window else null,
            paintRows.none {
                // The second argument is true only when no ShowMore paint row for the top-level
                // list is present.
                it.folderPath == "__codex_list__" &&
                    it.kind == CodexSidebarPaintRow.Kind.ShowMore
            },
            queryActive,
            earlierState.value,
    )
    // Without a search callback the footer is None, whatever the window holds.
    val searchFooter = if (onSearchComputer == null) {
        CodexSearchWindowFooter.None
    } else {
        CodexSessionWindowPolicy.searchFooter(
                window = window,
                query = normalizedQuery,
                localMatches = localMatchCount,
                state = searchStates[normalizedQuery] ?: CodexWindowStepState.Idle,
                outcome = searchOutcomes[normalizedQuery],
        )
    }
    // Sessions that were not present before the last settle feed the loaded-count feedback.
    val loadedFeedback = run {
        val baseline = settleBaseline.value
        if (baseline == null) null else {
            // The new keys are the current keys minus the baseline. Example: baseline {a, b} with
            // sessions a, b, c, d gives {c, d}. This is recomputed on every recomposition.
            val lastLoaded = sessions.mapNotNullTo(HashSet()) { session ->
                session.key.takeUnless { it in baseline }
            }
            CodexSessionWindowPolicy.loadedFeedback(
                    newKeys = lastLoaded,
                    sections = sections,
                    collapsedFolders = collapsedFolders,
                    folderRevealPages = folderRevealPages.toMap(),
                    searching = queryActive,
            )
        }
    }
    val loadedSource = settleSource.value

    // The search lambda captures this composition's trimmed query, so a click searches the query
    // currently shown.
    return CodexWindowSteps(
        listFooter = listFooter,
        searchFooter = searchFooter,
        loadedFeedback = loadedFeedback,
        loadedSource = loadedSource,
        loadEarlier = ::loadEarlier,
        searchOnComputer = { searchOnComputer(normalizedQuery) },
    )
}

/**
 * Renders the window footer steps as sidebar rows: the loaded-count feedback,
 * the Show earlier step and the search-on-computer offer, or a "Showing newest N"
 * caption when a step is capped.
 *
 * While the step that produced the feedback reads Idle, the feedback replaces that
 * step's caption; otherwise it gets a row of its own.
 */
internal fun LazyListScope.codexWindowFooterItems(steps: CodexWindowSteps) {
    // Null whenever the baseline is disarmed or the policy returns no feedback.
    val feedback = steps.loadedFeedback?.let { L10n.codexLoadedInFolder(it.count, it.folderTitle) }
    val listIdle = (steps.listFooter as? CodexListWindowFooter.LoadEarlier)?.state == CodexWindowStepState.Idle
    val searchIdle = (steps.searchFooter as? CodexSearchWindowFooter.Offer)?.state == CodexWindowStepState.Idle
    // Folding needs a matching source and that step showing its Idle state. Example: source List
    // with the Show earlier row Failed leaves the feedback in its own caption row.
    val listFeedbackFolded = feedback != null && steps.loadedSource == CodexLoadedSource.List && listIdle
    val searchFeedbackFolded = feedback != null && steps.loadedSource == CodexLoadedSource.Search && searchIdle
    if (feedback != null && !listFeedbackFolded && !searchFeedbackFolded) {
        // Fixed item keys keep each footer row's identity stable across recompositions of the
        // list.
        item(key = "window-loaded-feedback") { CodexWindowCaption(feedback) }
    }
    val listFooter = steps.listFooter
    when (listFooter) {
        is CodexListWindowFooter.LoadEarlier -> item(key = "window-load-earlier") {
            // When folded, the feedback is non-null, so the elvis fallback only satisfies the
            // nullable type.
            CodexWindowStepRow(
                    state = listFooter.state,
                    idle = if (listFeedbackFolded) feedback ?: L10n.codexShowEarlier
                    else L10n.codexShowEarlier,
                    loading = L10n.codexShowEarlierLoading,
                    failed = L10n.codexShowEarlierFailed,
                    onClick = steps.loadEarlier,
            )
        }
        is CodexListWindowFooter.Capped -> item(key = "window-capped") {
            CodexWindowCaption(L10n.codexShowingNewest(listFooter.newest))
        }
        CodexListWindowFooter.None -> Unit
    }
    when (val searchFooter = steps.searchFooter) {
        is CodexSearchWindowFooter.Offer -> item(key = "window-search-computer") {
            CodexWindowStepRow(
                    state = searchFooter.state,
                    idle = if (searchFeedbackFolded) feedback ?: L10n.codexSearchOnComputer
                    else L10n.codexSearchOnComputer,
                    loading = L10n.codexSearchOnComputerLoading,
                    failed = L10n.codexSearchOnComputerFailed,
                    onClick = steps.searchOnComputer,
            )
        }
        is CodexSearchWindowFooter.Capped -> item(key = "window-search-capped") {
            CodexWindowCaption(L10n.codexShowingNewest(searchFooter.newest))
        }
        CodexSearchWindowFooter.None -> Unit
        // NotOnComputer and NoMatchOnComputer render as plain captions with no action.
        CodexSearchWindowFooter.NotOnComputer -> item(key = "window-search-not-on-computer") {
            CodexWindowCaption(L10n.codexSessionNotOnComputer)
        }
        CodexSearchWindowFooter.NoMatchOnComputer -> item(key = "window-search-no-match") {
            CodexWindowCaption(L10n.codexNoMatchOnComputer)
        }
    }
}

@Composable
private fun CodexWindowCaption(text: String) {
    // A caption is not clickable but uses the same vertical padding as CodexWindowStepRow, so the
    // rows line up.
    Text(
            text = text,
            color = QuanemexColors.textTertiary,
            fontSize = 13.sp,
            modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, end = 0.dp, top = 12.dp, bottom = 12.dp),
    )
}

@Composable
private fun CodexWindowStepRow(
        state: CodexWindowStepState,
        idle: String,
        loading: String,
        failed: String,
        onClick: () -> Unit,
) {
    Row(
            modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(
                            enabled = state != CodexWindowStepState.Loading,
                            role = Role.Button,
                            onClick = onClick,
                    )
                    .padding(start = 0.dp, end = 0.dp, top = 12.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner appears only while Loading; spacedBy(8.dp) puts it at a fixed gap from the
        // label.
        if (state == CodexWindowStepState.Loading) {
            CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = QuanemexColors.textSecondary,
                    strokeWidth = 1.5.dp,
            )
        }
        Text(
                text = when (state) {
                    CodexWindowStepState.Idle -> idle
                    CodexWindowStepState.Loading -> loading
                    CodexWindowStepState.Failed -> failed
                },
                color = QuanemexColors.textTertiary,
                fontSize = 15.sp,
        )
    }
}
