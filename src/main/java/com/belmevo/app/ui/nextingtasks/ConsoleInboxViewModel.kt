/*
 * Loads the paged task console for the selected work computer and account into a state flow, and
 * runs acknowledge and follow actions that reload it afterwards. A collector on the device store
 * clears everything when the account, computer or generation changes. Each async step records a
 * token (generation for loads and titles, scopeEpoch for actions) along with the selection it
 * started from. It drops its result when these no longer match. Top-level helpers choose Chinese
 * or English labels.
 */
package com.belmevo.app.ui.nextingtasks

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.util.L10n
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Evaluated on every call, so labels follow L10n.isZh() at the moment they are built.
 */
fun consoleText(zh: String, en: String) = if (L10n.isZh()) zh else en

/**
 * Any kind not listed, including an empty one, falls to "Awaiting execution receipt", which
 * differs from the label for "unknown".
 */
fun consoleKind(kind: String) = when (kind) {
    "result", "completed" -> consoleText("已完成", "Completed")
    "failure", "failed" -> consoleText("执行失败", "Failed")
    "cancelled" -> consoleText("已停止", "Stopped")
    "attention" -> consoleText("需要你处理", "Needs attention")
    "question" -> consoleText("等你回答", "Answer needed")
    "approval" -> consoleText("等你批准", "Approval needed")
    "waiting" -> consoleText("等待处理", "Waiting")
    "running" -> consoleText("进行中", "Running")
    "unknown" -> consoleText("等待执行更新", "Awaiting execution update")
    else -> consoleText("等待执行回执", "Awaiting execution receipt")
}

/**
 * Unmatched tab names, "all" among them, show as "All".
 */
fun consoleTab(kind: String) = when (kind) {
    "working" -> consoleText("进行中", "Working")
    "requests" -> consoleText("待处理", "Requests")
    "results" -> consoleText("结果", "Results")
    "history" -> consoleText("记录", "History")
    "discover" -> consoleText("关注任务", "Follow tasks")
    else -> consoleText("全部", "All")
}

@HiltViewModel
class ConsoleInboxViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val auth: SupabaseAuth,
    val devices: AgentWorkDeviceStore,
) : ViewModel() {
    private val mutable = MutableStateFlow(ConsoleInboxState())
    val state: StateFlow<ConsoleInboxState> = mutable.asStateFlow()
    private var job: Job? = null
    /**
     * Bumped by select, scope changes and finished actions; an in-flight load or title fetch whose
     * token differs is discarded.
     */
    private var generation = 0L
    /**
     * Advances only on a scope change, so switching tabs does not discard an action that is still
     * running.
     */
    private var scopeEpoch = 0L
    /**
     * Snapshot of the device selection that the collector compares each emission against.
     */
    private var scope = devices.state.value
    /**
     * Number of pages in the current lists: 1 after a fresh load, plus 1 per loaded "more" page.
     */
    private var pages = 0
    val returnAvailable = MutableStateFlow(false)
    var reopenOnAppear = false
    val listPositions = mutableMapOf<String, Pair<Int, Int>>()
    /**
     * Sources whose titles are already requested, so each source is fetched once per list. It is
     * emptied on tab or scope change.
     */
    private val titleSources = mutableSetOf<String>()

    init {
        viewModelScope.launch {
            devices.state.collect { current ->
                if (current.account == scope.account && current.computerId == scope.computerId && current.generation == scope.generation) {
                    scope = current
                    return@collect
                }
                // A different account, computer or generation invalidates everything loaded so far.
                generation++
                scopeEpoch++
                returnAvailable.value = false
                reopenOnAppear = false
                listPositions.clear()
                // Cancelling the old load and bumping generation first keeps a late response from
                // the previous scope out of the fresh state.
                job?.cancel()
                titleSources.clear()
                scope = current
                pages = 0
                mutable.value = ConsoleInboxState()
                refresh()
            }
        }
    }

    /**
     * Clears the return flag and marks the inbox to reopen when it next appears.
     */
    fun returnToInbox() {
        returnAvailable.value = false
        reopenOnAppear = true
    }

    /**
     * A result counts only if no newer load started and the selection still matches the device
     * store and the account the auth layer currently requests with.
     */
    private fun current(token: Long, selected: AgentWorkDeviceStore.Selection) =
        token == generation && selected.generation == devices.state.value.generation &&
            selected.account == devices.state.value.account && selected.computerId == devices.state.value.computerId &&
            selected.account == auth.requestAccount

    /**
     * Reselecting the current tab does nothing. Otherwise it empties the lists and cursor and
     * reloads from the first page.
     */
    fun select(kind: String) {
        if (kind == mutable.value.kind) return
        generation++
        job?.cancel()
        titleSources.clear()
        pages = 0
        // loading is forced false because refresh returns early while it is true.
        mutable.value = mutable.value.copy(kind = kind, entries = emptyList(), works = emptyList(), loading = false, cursor = null)
        refresh()
    }

    fun refresh(more: Boolean = false, background: Boolean = false) {
        val selected = devices.state.value
        val deviceId = selected.computerId
        // Without a computer or a signed-in user, no request is made and only the error is set.
        if (deviceId == null || selected.account.userId == null) {
            mutable.value = mutable.value.copy(error = consoleText("请先选择一台工作电脑", "Select a work computer first"))
            return
        }
        val old = mutable.value
        // Skips the call while a load is running, or when more pages are asked for but no cursor
        // remains.
        if (old.loading || more && old.cursor == null) return
        val token = generation
        mutable.value = old.copy(loading = true)
        job = viewModelScope.launch {
            try {
                val page = api.consolePage(deviceId, old.kind, if (more) old.cursor else null, selected.account)
                // A stale result, or a page for a different device, is dropped. loading is cleared
                // only if no newer load has taken over.
                if (!current(token, selected) || page.getString("deviceId") != deviceId) {
                    if (token == generation) mutable.value = mutable.value.copy(loading = false)
                    return@launch
                }
                val counts = page.getJSONObject("counts")
                val entries = page.getJSONArray("entries").let { array -> (0 until array.length()).map { ConsoleEntry.decode(array.getJSONObject(it)) } }
                val works = page.getJSONArray("works").let { array -> (0 until array.length()).map { ConsoleWork.decode(array.getJSONObject(it)) } }
                // A background refresh after several loaded pages only updates counts, not the lists.
                val keepExisting = background && pages > 1
                mutable.value = mutable.value.copy(
                    entries = if (keepExisting) old.entries else if (more) (old.entries + entries).distinctBy { it.id } else entries,
                    works = if (keepExisting) old.works else if (more) (old.works + works).distinctBy { it.id } else works,
                    running = counts.getInt("running"), pending = counts.getInt("pending"),
                    loaded = true, loading = false, error = null,
                    cursor = if (keepExisting) old.cursor else page.optString("nextCursor").takeIf { it.isNotBlank() && it != "null" },
                    observation = page.getString("observation"),
                )
                if (!keepExisting) pages = if (more) pages + 1 else 1
                // Titles are looked up for the freshly fetched items even when the shown lists
                // were kept.
                loadTitles(entries.map(ConsoleEntry::work) + works, token, selected)
            } catch (error: CancellationException) {
                // Rethrown so that cancelling a load through job is not reported as a sync error.
                throw error
            } catch (error: Exception) {
                // The existing lists stay as they were; only loading and the error message change.
                if (current(token, selected)) mutable.value = mutable.value.copy(loading = false, error = consoleText("暂时无法同步，已保留上次内容。点刷新重试。", "Could not sync. Previous content is preserved. Refresh to retry."))
            }
        }
    }

    /**
     * Keyed by "source:sessionId". Without a fetched title it shows the engine and the first 8
     * characters of the session id, for example "e · abcdef12".
     */
    fun title(work: ConsoleWork) = mutable.value.titles["${work.source}:${work.sessionId}"] ?: "${work.engine} · ${work.sessionId.take(8)}"

    private fun loadTitles(works: List<ConsoleWork>, token: Long, selected: AgentWorkDeviceStore.Selection) {
        // Each source is marked before its request starts, so a second page cannot start a
        // duplicate fetch.
        works.map(ConsoleWork::source).distinct().filterNot { titleSources.contains(it) }.forEach { source ->
            titleSources += source
            viewModelScope.launch {
                try {
                    // For sources other than "computer", catalog rows are limited to the selected
                    // computer and non-blank titles, cut to 200 characters and keyed "source:id".
                    val titles = if (source == "computer") api.consoleComputerTitles(selected.computerId!!, selected.account)
                    else api.sourceAgentCatalog(source, selected.computerId!!, account = selected.account).rows
                        .filter { it.sourceDeviceId == selected.computerId && it.title.isNotBlank() }
                        .associate { "$source:${it.id}" to it.title.take(200) }
                    if (!current(token, selected)) {
                        // Unmarked so that a later load under the new token can request this
                        // source again.
                        titleSources.remove(source)
                        return@launch
                    }
                    // New titles are merged over existing ones; a key that is already present
                    // takes the new value.
                    mutable.value = mutable.value.copy(titles = mutable.value.titles + titles)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A failed fetch is unmarked only while still current, which allows a retry on
                    // the next load.
                    if (current(token, selected)) titleSources.remove(source)
                }
            }
        }
    }

    fun acknowledge(entry: ConsoleEntry) {
        if (!entry.isResult) return
        mutate(entry.id) { api.consoleAcknowledge(listOf(entry.id), it.computerId!!, it.account) }
    }
    /**
     * Sends the opposite of the work's current followed flag.
     */
    fun follow(work: ConsoleWork) = mutate(work.id) { api.consoleFollow(work.id, !work.followed, it.computerId!!, it.account) }

    /**
     * The id is added to busy, which blocks a second action on the same item until this one
     * settles.
     */
    private fun mutate(id: String, operation: suspend (AgentWorkDeviceStore.Selection) -> Unit) {
        val selected = devices.state.value
        if (selected.computerId == null || id in mutable.value.busy) return
        val token = scopeEpoch
        mutable.value = mutable.value.copy(busy = mutable.value.busy + id)
        viewModelScope.launch {
            try {
                operation(selected)
                // Dropped when the scope changed or the selection no longer matches the store or
                // the auth account.
                if (token != scopeEpoch || selected.generation != devices.state.value.generation || selected.account != auth.requestAccount || selected.computerId != devices.state.value.computerId) return@launch
                mutable.value = mutable.value.copy(busy = mutable.value.busy - id)
                // The running load is cancelled and generation bumped, so its results are
                // discarded. loading is then cleared so that the refresh below is not blocked by
                // the guard in refresh.
                job?.cancel()
                generation++
                mutable.value = mutable.value.copy(loading = false)
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (token == scopeEpoch && selected.generation == devices.state.value.generation && selected.account == auth.requestAccount && selected.computerId == devices.state.value.computerId) {
                    // On failure the lists stay as they were; the id leaves busy only if the scope
                    // still matches.
                    mutable.value = mutable.value.copy(error = consoleText("操作未确认，内容已保留。请刷新核对后重试。", "Action unconfirmed. Content is preserved. Refresh before retrying."), busy = mutable.value.busy - id)
                }
            }
        }
    }

    /**
     * Sets only the error message; the lists and flags stay unchanged.
     */
    fun navigationFailed() { mutable.value = mutable.value.copy(error = consoleText("暂时无法打开原会话，请稍后重试。", "Original conversation unavailable. Try again later.")) }
}
