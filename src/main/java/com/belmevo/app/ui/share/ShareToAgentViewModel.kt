/*
 * Drives a share picker: start checks sign-in and file count, stages the incoming URIs, validates
 * them through ShareToAgentPolicy, then fills the target lists and publishes everything through
 * the state flow. Session rows come from the "cc" and "codex" work contexts (cached first, then
 * fetched concurrently) and from the managed engines on the user's computer. The fields sessions,
 * connected and managedDevice are written by these loaders and read by rebuildLists. The started
 * flag lets only one of start and openTargetOnly run once, and finished lets only one of confirm
 * and cancel take effect, so a handoff is posted once or the staged files are deleted once.
 */
package com.belmevo.app.ui.share

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.ui.dsh.DshStore
import com.belmevo.app.ui.kimi.KimiStore
import com.belmevo.app.ui.kimi.OpenCodeStore
import com.belmevo.app.ui.pi.PiStore
import com.belmevo.app.util.L10n
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ShareToAgentViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val api: QuanemexCloudAPI,
    private val auth: SupabaseAuth,
    private val preferences: PreferencesManager,
    private val store: ShareHandoffStore,
    private val kimi: KimiStore,
    private val openCode: OpenCodeStore,
    private val pi: PiStore,
    private val dsh: DshStore,
) : ViewModel() {
    private val _state = MutableStateFlow(SharePickerState())
    val state: StateFlow<SharePickerState> = _state.asStateFlow()
    /**
     * Keys here carry a per-user suffix, such as "history.<userId>", so signed-in accounts keep
     * separate last, history and shortcut records.
     */
    private val prefs: SharedPreferences by lazy { appContext.getSharedPreferences("share_to_agent", Context.MODE_PRIVATE) }
    /**
     * All session targets across engines; each loader swaps out one engine's slice at a time.
     */
    private var sessions = listOf<ShareTarget>()
    private var connected = setOf<String>()
    /**
     * Computer id and name from the latest managed-engine fetch, passed to the list builder.
     */
    private var managedDevice: Pair<String, String?>? = null
    private var started = false
    private var finished = false
    // 用户是否主动点选过目标行；只有点选过，列表重建时才保留当前选择。
    private var userChose = false
    // 从 App Shortcut 启动时传入的目标 id，用于选定默认目标。
    private var shortcutTargetId: String? = null

    /** 直接打开指定目标（不带文件与文本），找不到目标或未登录时返回 false。 */
    fun openTargetOnly(targetId: String): Boolean {
        // Refuses once start or an earlier call has run, so a single ViewModel never posts two
        // handoffs.
        if (started || !auth.isLoggedIn) return false
        val userId = auth.currentUserId ?: return false
        // The main target is recognised by the id of the default main() and rebuilt with the
        // current connection-mode title; any other id must be in this user's stored history.
        val target = if (targetId == ShareToAgentPolicy.main().id) {
            ShareToAgentPolicy.main(ShareToAgentPolicy.mainTitle(preferences.connectionModeState.value))
        } else {
            ShareToAgentPolicy.decodeHistory(prefs.getString("history.$userId", null)).find { it.id == targetId }
        } ?: return false
        started = true
        // Marking finished makes later confirm return false and cancel do nothing.
        finished = true
        store.post(ShareHandoff(target, "", emptyList(), false, userId))
        return true
    }

    fun start(uris: List<Uri>, shortcutId: String?) {
        if (started) return
        started = true
        shortcutTargetId = shortcutId
        if (!auth.isLoggedIn || auth.currentUserId == null) {
            _state.value = SharePickerState("signin", L10n.ShareToAgent.signInFirst)
            return
        }
        // The count check runs before staging, so an oversized share stages no files.
        if (ShareToAgentPolicy.exceedsFileCount(uris.size)) {
            _state.value = SharePickerState("rejected", L10n.ShareToAgent.tooMany)
            return
        }
        viewModelScope.launch {
            val staged = ShareFileStaging.stage(appContext, uris)
            // 读失败从原始 URI 就能区分：N 个来了落盘 M 个 → 部分读失败如实拒收（不瞒报）。
            if (uris.isNotEmpty() && staged.size < uris.size) return@launch reject(L10n.ShareToAgent.readFailed, staged)
            when (val verdict = ShareToAgentPolicy.checkFiles(staged)) {
                is ShareFileCheck.TooLarge -> return@launch reject(L10n.ShareToAgent.tooLarge(verdict.name), staged)
                ShareFileCheck.TotalTooLarge -> return@launch reject(L10n.ShareToAgent.totalTooLarge, staged)
                ShareFileCheck.Empty -> return@launch reject(L10n.ShareToAgent.nothingToSend, staged)
                is ShareFileCheck.Ok -> _state.value = SharePickerState("ready", files = verdict.files)
            }
            // Lists are built before any session is loaded, so the picker can show its targets at
            // once; loadSessions refreshes them afterwards.
            rebuildLists()
            loadSessions()
        }
    }

    private fun reject(message: String, staged: List<StagedShareFile>) {
        discard(staged)
        _state.value = SharePickerState("rejected", message)
    }

    /** 用户主动点选目标行——覆盖此前的默认/重建选择。 */
    fun select(target: ShareTarget) {
        userChose = true
        _state.value = _state.value.copy(selectedId = target.id)
    }

    /**
     * Example: name "last" with user "u1" gives "last.u1"; with no user the key ends in a bare
     * dot.
     */
    private fun userKey(name: String) = "$name.${auth.currentUserId.orEmpty()}"

    private fun rebuildLists() {
        val lists = ShareToAgentPolicy.lists(
            connected, sessions, ShareToAgentPolicy.mainTitle(preferences.connectionModeState.value), managedDevice
        )
        val current = _state.value
        // 失效重置：只有用户点过选且该目标仍在新列表里才保留；否则重新按策略种子选——防异步重建把选择悄悄带走。
        val kept = if (userChose) current.selectedId?.let { id -> (lists.recent + lists.newSession).find { it.id == id } } else null
        val selectedId = kept?.id
            ?: ShareToAgentPolicy.selectionFor(shortcutTargetId, prefs.getString(userKey("last"), null), lists).id
        _state.value = current.copy(lists = lists, selectedId = selectedId)
    }

    /**
     * Order matters: cached rows, then managed engines, then a rebuild, then fresh fetches and a
     * final rebuild, so the list appears early and is corrected later. An engine with no work
     * context is dropped.
     */
    private fun loadSessions() = viewModelScope.launch {
        val contexts = listOf("cc", "codex").mapNotNull { engine ->
            api.workDevices.context(engine)?.let { engine to it }
        }.toMap()
        // Replaces the set; managed engines are added back by loadManagedSessions just after.
        connected = contexts.keys
        // 先灌缓存，再异步刷新，分享入口开到列表更快。
        for ((engine, context) in contexts) {
            api.cachedCCSessions(engine, context)?.first?.let { replaceEngine(engine, context, it) }
        }
        loadManagedSessions()
        rebuildLists()
        // 并发拉取每个引擎的最新会话；单个引擎失败只跳过该引擎。
        val results = coroutineScope {
            contexts.map { (engine, context) ->
                async {
                    try {
                        Triple(engine, context, api.getCCSessions(engine, context = context).first)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                }
            }.awaitAll()
        }
        results.filterNotNull().forEach { (engine, context, fresh) -> replaceEngine(engine, context, fresh) }
        rebuildLists()
    }

    private suspend fun loadManagedSessions() {
        val snapshot = api.workDevices.state.value
        val userId = auth.currentUserId ?: return
        // Managed sessions load only when the device snapshot belongs to the current user and has
        // a computer id.
        val computerId = snapshot.computerId?.takeIf { snapshot.account.userId == userId } ?: return
        for (engine in SHARE_MANAGED_ENGINES) {
            val fetched = try {
                // Any engine other than kimi, opencode or pi is served by the dsh store.
                when (engine) {
                    "kimi" -> kimi.shareableSessions(userId, computerId)
                    "opencode" -> openCode.shareableSessions(userId, computerId)
                    "pi" -> pi.shareableSessions(userId, computerId)
                    else -> dsh.shareableSessions(userId, computerId)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failing or null fetch skips this engine and leaves its earlier rows in place.
                null
            } ?: continue
            // Rows that managedTarget rejects are dropped; a blank updatedAt becomes 0.
            val freshTargets = fetched.mapNotNull { item ->
                ShareToAgentPolicy.managedTarget(
                    engine = engine,
                    deviceId = computerId,
                    deviceName = snapshot.computerName,
                    sessionId = item.optString("sessionId"),
                    title = item.optString("title"),
                    cwd = item.optString("cwd"),
                    updatedAtMs = parseMillis(item.optString("updatedAt").takeIf { it.isNotBlank() }),
                    readOnly = item.optBoolean("readOnly"),
                )
            }
            // Only a successful fetch marks the engine connected and records the device.
            sessions = sessions.filterNot { it.engine == engine } + freshTargets
            connected = connected + engine
            managedDevice = computerId to snapshot.computerName
        }
    }

    private fun replaceEngine(engine: String, cc: AgentWorkContext, rows: List<CCSession>) {
        // Archived sessions are excluded; the device falls back to the context's work device, and
        // recencyAt wins over updatedAt.
        val mapped = rows.filterNot { it.archived }.map { session ->
            ShareTarget(
                engine = engine,
                sessionKey = session.key,
                deviceId = session.sourceDeviceId ?: cc.workDeviceId,
                title = session.displayName,
                deviceName = cc.workDeviceName,
                updatedAtMs = parseMillis(session.recencyAt ?: session.updatedAt),
                cwd = session.cwd,
            )
        }
        sessions = sessions.filterNot { it.engine == engine } + mapped
    }

    /**
     * Parses an ISO-8601 instant; null or unparseable input such as "abc" gives 0.
     */
    private fun parseMillis(raw: String?): Long = raw?.let { value ->
        runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    } ?: 0L

    fun confirm(text: String): Boolean {
        val current = _state.value
        val target = current.selected ?: return false
        // Confirm needs a selection, the ready phase and no earlier confirm or cancel.
        if (current.phase != "ready" || finished) return false
        finished = true
        // The handoff gets trimmed text, but sendsImmediately sees the raw text; posting comes
        // before remembering so delivery never waits on storage.
        store.post(ShareHandoff(target, text.trim(), current.files, ShareToAgentPolicy.sendsImmediately(target, text), auth.currentUserId.orEmpty()))
        // Recent targets are taken from the sessions held at this moment.
        rememberOffMain(target, ShareToAgentPolicy.recentTargets(sessions), auth.currentUserId.orEmpty())
        return true
    }

    /**
     * 记录本次选择（last/history/shortcuts）并按需发布分享快捷方式。
     * 落盘/发布在离主线程的后台协程中进行，不阻塞投递；调用方已先 store.post。
     */
    private fun rememberOffMain(target: ShareTarget, recent: List<ShareTarget>, user: String) {
        // A fresh scope, not viewModelScope, so the write still runs after the picker is cleared.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // 前缀识别记入本次确认的用户——不做额外身份读取，确认瞬间若已切换用户，只会记到发起分享的那个账号（无害）。
            val history = ShareToAgentPolicy.pushHistory(ShareToAgentPolicy.decodeHistory(prefs.getString("history.$user", null)), target)
            val shortcuts = ShareToAgentPolicy.shortcutTargets(history, recent)
            // One line per shortcut of tab-joined id, title and device name; an identical stored
            // string skips republishing.
            val sig = shortcuts.joinToString("\n") { "${it.id}\t${it.title}\t${it.deviceName}" }
            // 快捷方式签名未变时不重新发布。
            val changed = prefs.getString("shortcuts.$user", null) != sig
            // All three records go into one editor; apply writes them to disk asynchronously.
            prefs.edit().apply { putString("last.$user", target.id); putString("history.$user", ShareToAgentPolicy.encodeHistory(history)); putString("shortcuts.$user", sig) }.apply()
            if (changed) ShareShortcuts.publish(appContext, shortcuts)
        }
    }

    fun cancel() {
        // After confirm the staged files belong to the handoff, so cancel must not delete them.
        if (finished) return
        finished = true
        discard(_state.value.files)
    }

    private fun discard(files: List<StagedShareFile>) {
        // Each non-blank path is deleted, then its parent folder too when listing it returns empty
        // or null.
        files.map { it.path }.filter { it.isNotBlank() }.forEach { path ->
            val file = File(path); file.delete(); file.parentFile?.takeIf { it.list().isNullOrEmpty() }?.delete()
        }
    }
}
