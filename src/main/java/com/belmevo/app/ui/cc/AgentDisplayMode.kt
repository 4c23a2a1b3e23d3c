/*
 * Tracks which agent engine the UI shows, each engine's current session, and runtime flags for
 * remote Mac sessions, and saves the mode and some last sessions to preferences. Mode changes go
 * through setModePersisted, and session changes go through setCurrentSession, beginCodexDraft and
 * recordCodexDraftAdoption. Each updates the in-memory flows first (session key and ref together
 * under currentSessionLock), then launches a background write that runs under a mutex and only if
 * the account, persistenceGeneration and current value still match. clearForLogout advances the
 * generation so writes already queued are dropped. Codex drafts use a token: beginCodexDraft
 * issues it, withCodexDraftDelivery snapshots it, recordCodexDraftAdoption binds a session to it
 * and acknowledgeCodexDraftAdoption confirms that binding.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.ui.kimi.AntigravityReleasePolicy
import com.belmevo.app.ui.kimi.KimiReleasePolicy
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A singleton, so every screen observes the same mode, session and flag flows.
 */
@Singleton
class AgentDisplayMode @Inject constructor(
    private val prefs: PreferencesManager,
    private val api: QuanemexCloudAPI,
    internal val accounts: AccountSubscriptionStore,
) {
    /**
     * Only clearForLogout increments this. Background writes capture it before launching and skip
     * if it has changed, so work queued before logout cannot land afterwards. It is volatile so
     * coroutines on Dispatchers.Default read the latest value.
     */
    @Volatile internal var persistenceGeneration = 0L

    // scope for background persistence work.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // initial = 上次退出前的模式（持久化）。
    private val _mode = MutableStateFlow(
        KimiReleasePolicy.restoredMode(runBlocking { prefs.getAgentDisplayMode() ?: "none" })
    )
    /**
     * The initial value comes from a blocking preferences read (runBlocking) during construction,
     * so building this object blocks the calling thread until the read returns. A missing value
     * becomes "none" before KimiReleasePolicy.restoredMode is applied.
     */
    val mode: StateFlow<String> = _mode.asStateFlow()

    // logout 重置回 "main"。
    val unifiedPlaySession = MutableStateFlow("main")
    /**
     * An empty string means no session here; clearForLogout resets both of these to empty.
     */
    val computerPlaySession = MutableStateFlow("")
    val computerPlaySource = MutableStateFlow("")

    // CC「有会话」旗标——纯运行态，每次冷起为 false。
    private val _ccSessionLive = MutableStateFlow(false)
    // Codex 的自有 Mac 会话旗标。
    private val _codexSessionLive = MutableStateFlow(false)
    // Cursor CLI 活窗旗标。
    private val _cursorSessionLive = MutableStateFlow(false)
    /**
     * Writes to these flags come only from markSessionLive/markSessionGone, the mark*MacPath*
     * methods, and setModePersisted, which clears the flags of every engine that is not the new
     * mode.
     */
    val ccSessionLive: StateFlow<Boolean> = _ccSessionLive.asStateFlow()
    val codexSessionLive: StateFlow<Boolean> = _codexSessionLive.asStateFlow()
    val cursorSessionLive: StateFlow<Boolean> = _cursorSessionLive.asStateFlow()

    // cursor store 能力修订，初始为空。
    @Volatile var cursorCapabilityRevision = ""

    // CC「Mac 会话路径失败」内存旗标（纯运行态，每次冷起清零）；markSessionLive / markSessionGone 清零。
    private val _ccMacPathFailed = MutableStateFlow(false)
    // Codex 独立的 Mac 路径失败旗标。
    private val _codexMacPathFailed = MutableStateFlow(false)
    /**
     * For each engine, marking the Mac path failed also clears that engine's live flag, and
     * markCodexMacPathReady does the reverse. Cc has no ready counterpart: markSessionLive clears
     * its failure flag.
     */
    val codexMacPathFailed: StateFlow<Boolean> = _codexMacPathFailed.asStateFlow()
    fun ccMacPathFailed(): Boolean = _ccMacPathFailed.value
    fun markCcMacPathFailed() { _ccMacPathFailed.value = true; _ccSessionLive.value = false }
    fun codexMacPathFailed(): Boolean = _codexMacPathFailed.value
    fun markCodexMacPathFailed() { _codexMacPathFailed.value = true; _codexSessionLive.value = false }
    fun markCodexMacPathReady() { _codexMacPathFailed.value = false; _codexSessionLive.value = true }

    // Cross-screen open handshake, scoped to the current account.
    val openRequests: AgentOpenRequests = AgentOpenRequests { accounts.state.value.account }

    /**
     * Only one prompt can wait at a time; requestAutoSend overwrites any unconsumed one, and the
     * receiver clears it with consumeAutoSend.
     */
    data class PendingAutoSend(val engine: String, val prompt: String)
    private val _pendingAutoSend = MutableStateFlow<PendingAutoSend?>(null)
    val pendingAutoSend: StateFlow<PendingAutoSend?> = _pendingAutoSend.asStateFlow()

    /**
     * Each engine has a key flow and a ref flow that change together. Writers set the ref before
     * the key while holding currentSessionLock, so an observer of a key change finds a matching
     * ref already in place.
     */
    private val _ccCurrentKey = MutableStateFlow<String?>(null)
    private val _codexCurrentKey = MutableStateFlow<String?>(null)
    private val _openCodeCurrentKey = MutableStateFlow<String?>(null)
    private val _antigravityCurrentKey = MutableStateFlow<String?>(null)

    /**
     * draftToken is set only for codex "new" selections and draft adoptions; adoptedFromDraft is
     * true only when set by recordCodexDraftAdoption.
     */
    data class CurrentSessionRef(
        val key: String,
        val cwd: String?,
        val adoptedFromDraft: Boolean = false,
        val draftToken: String? = null,
    )
    private val _openCodeCurrentRef = MutableStateFlow<CurrentSessionRef?>(null)
    private val _antigravityCurrentRef = MutableStateFlow<CurrentSessionRef?>(null)
    private val _dshCurrentKey = MutableStateFlow<String?>(null)
    private val _dshCurrentRef = MutableStateFlow<CurrentSessionRef?>(null)
    private val _piCurrentKey = MutableStateFlow<String?>(null)
    private val _piCurrentRef = MutableStateFlow<CurrentSessionRef?>(null)
    private val _kimiCurrentKey = MutableStateFlow<String?>(null)
    private val _kimiCurrentRef = MutableStateFlow<CurrentSessionRef?>(null)
    private val _cursorCurrentKey = MutableStateFlow<String?>(null)
    private val _grokCurrentKey = MutableStateFlow<String?>(null)
    private val _ccCurrentRef = MutableStateFlow<CurrentSessionRef?>(null)
    private val _codexCurrentRef = MutableStateFlow<CurrentSessionRef?>(null)
    private val _cursorCurrentRef = MutableStateFlow<CurrentSessionRef?>(null)
    private val _grokCurrentRef = MutableStateFlow<CurrentSessionRef?>(null)
    /**
     * This JVM monitor guards the paired key/ref writes and the codex adoption. It is never held
     * across a suspension point; preference writes run later on scope, outside the lock.
     */
    internal val currentSessionLock = Any()

    // Serializes persisted writes of the mode and last sessions.
    private val currentSessionPersistenceMutex = Mutex()

    // Serializes codex draft deliveries.
    private val codexDraftDeliveryMutex = Mutex()

    /**
     * The session adopted for the current codex draft token. It is cleared when a new draft
     * begins, on logout, and when a selection invalidates it.
     */
    private val _codexDraftAdoption =
        MutableStateFlow<CodexDraftAdoption?>(null)
    val codexDraftAdoption: StateFlow<CodexDraftAdoption?> =
        _codexDraftAdoption.asStateFlow()

    /**
     * The cursor session is restored synchronously. It is applied only if nothing has set the
     * cursor key or ref yet, so an earlier selection is never overwritten.
     */
    init {
        runBlocking {
            prefs.getCursorLastSession()?.let { stored ->
                synchronized(currentSessionLock) {
                    if (_cursorCurrentKey.value == null && _cursorCurrentRef.value == null) {
                        _cursorCurrentRef.value = CurrentSessionRef(stored, cwd = null)
                        _cursorCurrentKey.value = stored
                    }
                }
            }
        }
        // Captured at construction: a seed that completes after logout (new generation) or after
        // an account switch is dropped.
        val account = accounts.state.value.account
        val generation = persistenceGeneration
        // Restores an engine's persisted last session unless another one was selected meanwhile.
        fun seed(engine: String, read: suspend () -> String?) {
            scope.launch {
                val stored = read() ?: return@launch
                synchronized(currentSessionLock) {
                    if (generation == persistenceGeneration &&
                        account == accounts.state.value.account &&
                        flowFor(engine).value == null &&
                        refFlowFor(engine).value == null
                    ) {
                        refFlowFor(engine).value = CurrentSessionRef(stored, cwd = null)
                        flowFor(engine).value = stored
                    }
                }
            }
        }
        // Only cc, codex and grokbuild are seeded asynchronously here; cursor was restored above,
        // and the other engines keep no persisted last session.
        seed("cc") { prefs.getCcLastSession() }
        seed("codex") { prefs.getCodexLastSession() }
        seed("grokbuild") { prefs.getGrokLastSession() }
    }

    /**
     * Activating sets the mode to this engine. Deactivating resets to "none" only if this engine
     * is the current mode; otherwise the current mode is passed back unchanged, and
     * setModePersisted returns early. Example: mode "codex", setClaudeCode(false) gives next =
     * "codex", so nothing changes.
     */
    fun setClaudeCode(active: Boolean) {
        setModePersisted(if (active) "claudecode" else if (_mode.value == "claudecode") "none" else _mode.value)
    }

    fun setCodex(active: Boolean) {
        setModePersisted(if (active) "codex" else if (_mode.value == "codex") "none" else _mode.value)
    }

    /**
     * require throws IllegalArgumentException for any engine outside the three listed; otherwise
     * it follows the same toggle rule as the other setters.
     */
    fun setManaged(engine: String, active: Boolean) {
        require(engine in setOf("kimi", "opencode", "antigravity"))
        setModePersisted(if (active) engine else if (_mode.value == engine) "none" else _mode.value)
    }

    fun setOpenCode(active: Boolean) = setManaged("opencode", active)

    fun setDsh(active: Boolean) {
        setModePersisted(if (active) "dsh" else if (_mode.value == "dsh") "none" else _mode.value)
    }

    fun setPi(active: Boolean) {
        setModePersisted(if (active) "pi" else if (_mode.value == "pi") "none" else _mode.value)
    }

    fun setKimi(active: Boolean) {
        setModePersisted(if (active) "kimi" else if (_mode.value == "kimi") "none" else _mode.value)
    }

    fun setCursor(active: Boolean) {
        setModePersisted(if (active) "cursor" else if (_mode.value == "cursor") "none" else _mode.value)
    }

    fun setGrok(active: Boolean) {
        setModePersisted(if (active) "grokbuild" else if (_mode.value == "grokbuild") "none" else _mode.value)
    }

    fun setComputer(active: Boolean) {
        setModePersisted(if (active) "computer" else if (_mode.value == "computer") "none" else _mode.value)
    }

    /** Each engine's display flag as a property over its setter; true while it is the mode. */
    @set:JvmName("assignClaudeCode") var claudeCode: Boolean get() = _mode.value == "claudecode"; set(value) = setClaudeCode(value)
    /**
     * The setter needs a JvmName because its default JVM name (setCodex(boolean), and likewise for
     * the others) would clash with the explicit function of the same signature.
     */
    @set:JvmName("assignCodex") var codex: Boolean get() = _mode.value == "codex"; set(value) = setCodex(value)
    @set:JvmName("assignOpenCode") var openCode: Boolean get() = _mode.value == "opencode"; set(value) = setOpenCode(value)
    @set:JvmName("assignDsh") var dsh: Boolean get() = _mode.value == "dsh"; set(value) = setDsh(value)
    @set:JvmName("assignKimi") var kimi: Boolean get() = _mode.value == "kimi"; set(value) = setKimi(value)
    @set:JvmName("assignCursor") var cursor: Boolean get() = _mode.value == "cursor"; set(value) = setCursor(value)
    @set:JvmName("assignGrok") var grok: Boolean get() = _mode.value == "grokbuild"; set(value) = setGrok(value)
    @set:JvmName("assignComputer") var computer: Boolean get() = _mode.value == "computer"; set(value) = setComputer(value)

    /** 该 engine session 是否有远端 Mac 会话（内存旗标）。
      */
    fun sessionLive(engine: String): Boolean = when (engine) {
        "codex" -> _codexSessionLive.value
        "cursor" -> _cursorSessionLive.value
        else -> _ccSessionLive.value
    }

    /**
     * Any engine other than codex or cursor is treated as cc here. For cc, going live also clears
     * the Mac path failure; for codex that happens in markCodexMacPathReady.
     */
    fun markSessionLive(engine: String) {
        if (engine == "codex") _codexSessionLive.value = true
        else if (engine == "cursor") _cursorSessionLive.value = true
        else { _ccMacPathFailed.value = false; _ccSessionLive.value = true }
    }
    /**
     * Codex and cc clear both their live and path-failure flags; cursor has only a live flag.
     */
    fun markSessionGone(engine: String) {
        if (engine == "codex") { _codexSessionLive.value = false; _codexMacPathFailed.value = false }
        else if (engine == "cursor") _cursorSessionLive.value = false
        else { _ccSessionLive.value = false; _ccMacPathFailed.value = false }
    }

    /**
     * A held mode is rejected before anything changes, and setting the current mode again is a
     * no-op with no write.
     */
    private fun setModePersisted(next: String) {
        if (AntigravityReleasePolicy.isHeld(next)) return
        val isKimi = next == "kimi"
        if (_mode.value == next) return
        _mode.value = next
        // 离开 codex 清该 engine 的 Mac 会话/路径失败旗标；cursor、claudecode 同。
        if (next != "codex") { _codexSessionLive.value = false; _codexMacPathFailed.value = false }
        if (next != "cursor") _cursorSessionLive.value = false
        if (next != "claudecode") _ccSessionLive.value = false
        // Snapshots taken now are compared again inside the launched write, so a logout, an
        // account switch or a newer mode makes this write a no-op. "none" is stored as null, and
        // the startup read maps null back to "none".
        val account = accounts.state.value.account
        val generation = persistenceGeneration
        // Persist only if account, generation and mode still match when the write runs.
        scope.launch {
            currentSessionPersistenceMutex.withLock {
                if (generation == persistenceGeneration &&
                    account == accounts.state.value.account &&
                    _mode.value == next
                ) {
                    prefs.setAgentDisplayMode(if (next == "none") null else next)
                }
            }
        }
    }

    /**
     * openRequests scopes each request to the account that is current when the request is made.
     */
    fun requestOpen(engine: String, key: String?) {
        openRequests.request(engine, key)
    }

    fun requestAutoSend(engine: String, text: String) {
        _pendingAutoSend.value = PendingAutoSend(engine, text)
    }
    fun consumeAutoSend() { _pendingAutoSend.value = null }

    /**
     * "cc" and "claudecode" share one flow, because the mode uses "claudecode" while the seed and
     * persistence code use "cc". Any other name throws IllegalStateException.
     */
    internal fun flowFor(engine: String): MutableStateFlow<String?> = when (engine) {
        "grokbuild" -> _grokCurrentKey
        "cursor" -> _cursorCurrentKey
        "opencode" -> _openCodeCurrentKey
        "cc", "claudecode" -> _ccCurrentKey
        "pi" -> _piCurrentKey
        "dsh" -> _dshCurrentKey
        "kimi" -> _kimiCurrentKey
        "codex" -> _codexCurrentKey
        "antigravity" -> _antigravityCurrentKey
        else -> error("unknown_agent_engine")
    }

    internal fun refFlowFor(engine: String): MutableStateFlow<CurrentSessionRef?> = when (engine) {
        "grokbuild" -> _grokCurrentRef
        "cursor" -> _cursorCurrentRef
        "opencode" -> _openCodeCurrentRef
        "cc", "claudecode" -> _ccCurrentRef
        "pi" -> _piCurrentRef
        "dsh" -> _dshCurrentRef
        "kimi" -> _kimiCurrentRef
        "codex" -> _codexCurrentRef
        "antigravity" -> _antigravityCurrentRef
        else -> error("unknown_agent_engine")
    }

    /**
     * This is a read-only view of the same flow, so it reflects later writes.
     */
    fun currentKey(engine: String): StateFlow<String?> = flowFor(engine).asStateFlow()

    /** Codex draft/session continuity carries its client cwd beside the key. */
    fun currentSessionRef(engine: String): StateFlow<CurrentSessionRef?> =
        refFlowFor(engine).asStateFlow()

    /**
     * A null cwd with the same key keeps the previous cwd. Example: previous ("abc", "/p"); a call
     * with ("abc", null) gives responseCwd "/p", which matches, so it returns without persisting.
     * A call with ("abc", "/q") replaces the ref. A null key clears both flows and the persisted
     * value. Reselecting "new" with the same cwd returns early, so the existing draft token is
     * kept. A ref rebuilt here always has adoptedFromDraft false.
     */
    fun setCurrentSession(engine: String, key: String?, cwd: String? = null) {
        synchronized(currentSessionLock) {
            val keyFlow = flowFor(engine)
            val refFlow = refFlowFor(engine)
            val previous = refFlow.value
            val responseCwd = if (previous?.key == key && cwd == null) previous?.cwd else cwd
            if (previous?.key == key && previous?.cwd == responseCwd) return
            if (engine == "codex" &&
                codexDraftSelectionInvalidates(previous, key, responseCwd)
            ) {
                _codexDraftAdoption.value = null
            }
            // A codex "new" selection gets a fresh draft token.
            val token = if (engine == "codex" &&
                key == "new"
            ) {
                UUID.randomUUID().toString()
            } else {
                null
            }
            refFlow.value = key?.let {
                CurrentSessionRef(it, responseCwd, draftToken = token)
            }
            keyFlow.value = key
        }
        // The write runs outside the lock. It rechecks the key, so if a later selection replaces
        // this one, this write does nothing.
        persistCurrentSession(engine, key)
    }

    /**
     * Unlike setCurrentSession(engine = "codex", key = "new"), this always issues a new token and
     * drops any adoption, even when "new" is already selected.
     */
    fun beginCodexDraft(cwd: String) {
        synchronized(currentSessionLock) {
            val token = UUID.randomUUID().toString()
            _codexDraftAdoption.value = null
            _codexCurrentRef.value = CurrentSessionRef(
                "new",
                cwd,
                draftToken = token,
            )
            _codexCurrentKey.value = "new"
        }
        persistCurrentSession("codex", "new")
    }

    /**
     * Runs [block] under the codex draft delivery lock with the current draft
     * token and the session adopted for that token, if any.
     */
    suspend fun <T> withCodexDraftDelivery(
        block: suspend (CodexDraftDeliveryContext) -> T,
    ): T = codexDraftDeliveryMutex.withLock {
        // The token and adoption are read in one snapshot under the lock. block then runs outside
        // currentSessionLock but inside the delivery mutex, so deliveries run one at a time while
        // the selection can still change; recordCodexDraftAdoption checks again for that reason.
        // The token is "" when the current ref has no draft token.
        val context = synchronized(currentSessionLock) {
            val ref = _codexCurrentRef.value
            val token = ref?.draftToken.orEmpty()
            CodexDraftDeliveryContext(
                token = token,
                adoptedSessionId = _codexDraftAdoption.value
                    ?.takeIf { it.token == token }?.sessionId,
            )
        }
        block(context)
    }

    /** Returns false when the adoption no longer owns the current codex selection. */
    fun recordCodexDraftAdoption(
        context: CodexDraftDeliveryContext,
        sessionId: String,
        cwd: String,
    ): Boolean {
        // An adoption is accepted only if codexDraftAdoptionOwnsCurrent approves it against the
        // current ref. acknowledged carries over only for the same token and session; rebinding
        // the token to a different session resets it to false.
        val accepted = synchronized(currentSessionLock) {
            if (!codexDraftAdoptionOwnsCurrent(
                    _codexCurrentRef.value,
                    context.token,
                    sessionId,
                    cwd,
                )
            ) {
                false
            } else {
                val existing = _codexDraftAdoption.value
                _codexDraftAdoption.value = CodexDraftAdoption(
                    token = context.token,
                    sessionId = sessionId,
                    cwd = cwd,
                    // Keep an earlier acknowledgement only for the same token and session.
                    acknowledged = existing != null &&
                        existing.acknowledged &&
                        existing.token == context.token &&
                        existing.sessionId == sessionId,
                )
                _codexCurrentRef.value = CurrentSessionRef(
                    key = sessionId,
                    cwd = cwd,
                    adoptedFromDraft = true,
                    draftToken = context.token,
                )
                _codexCurrentKey.value = sessionId
                true
            }
        }
        // The write happens only for an accepted adoption, outside the lock, and is checked
        // against the current key like every other session write.
        if (accepted) persistCurrentSession("codex", sessionId)
        return accepted
    }

    /** Acknowledges only an exact token/session pair that is still the current adopted codex ref. */
    fun acknowledgeCodexDraftAdoption(token: String, sessionId: String): Boolean =
        synchronized(currentSessionLock) {
            // Both the stored adoption and the current ref must name this token and session, and
            // the ref must come from a draft adoption. A repeat call returns true without another
            // write.
            val adoption = _codexDraftAdoption.value
            val ref = _codexCurrentRef.value
            if (adoption?.token != token || adoption.sessionId != sessionId) {
                return@synchronized false
            }
            if (ref?.draftToken != token || ref.key != sessionId ||
                !ref.adoptedFromDraft
            ) {
                return@synchronized false
            }
            if (!adoption.acknowledged) {
                _codexDraftAdoption.value = adoption.copy(acknowledged = true)
            }
            true
        }

    /**
     * Clears the persisted last session of [engine] if account, generation and
     * current key are unchanged when the write runs.
     */
    fun forgetPersistedSession(engine: String) {
        // Uses the same skip list as persistCurrentSession. The key is captured now, so if another
        // session has been selected by the time the job runs, nothing is cleared. The else branch
        // covers only cc and claudecode, because any other name has already thrown in currentKey.
        if (engine in setOf("kimi", "dsh", "opencode", "antigravity", "pi")) return
        val account = accounts.state.value.account
        val generation = persistenceGeneration
        val key = currentKey(engine).value
        scope.launch {
            currentSessionPersistenceMutex.withLock {
                if (generation != persistenceGeneration ||
                    account != accounts.state.value.account ||
                    currentKey(engine).value != key
                ) return@withLock
                when (engine) {
                    "codex" -> prefs.setCodexLastSession(null)
                    "cursor" -> prefs.setCursorLastSession(null)
                    "grokbuild" -> prefs.setGrokLastSession(null)
                    else -> prefs.setCcLastSession(null)
                }
            }
        }
    }

    /**
     * The session bound to a draft token, along with its cwd and whether that binding has been
     * acknowledged.
     */
    data class CodexDraftAdoption(
        val token: String,
        val sessionId: String,
        val cwd: String,
        val acknowledged: Boolean = false,
    )

    /**
     * token may be ""; adoptedSessionId is set only when the stored adoption's token matches.
     */
    data class CodexDraftDeliveryContext(
        val token: String,
        val adoptedSessionId: String?,
    )

    /**
     * The mode is set directly rather than through setModePersisted, so neither its held check nor
     * its write runs; the preference is cleared by the job launched below.
     */
    fun clearForLogout() {
        unifiedPlaySession.value = "main"
        computerPlaySession.value = ""
        computerPlaySource.value = ""
        openRequests.clear()
        _pendingAutoSend.value = null
        val generation = synchronized(currentSessionLock) {
            // Advance before clearing: an in-flight writer must observe the new
            // generation and stop before the subsequent null can be made durable.
            persistenceGeneration += 1
            _ccCurrentRef.value = null
            _codexCurrentRef.value = null
            _openCodeCurrentRef.value = null
            _antigravityCurrentRef.value = null
            _openCodeCurrentKey.value = null
            _antigravityCurrentKey.value = null
            _dshCurrentRef.value = null
            _dshCurrentKey.value = null
            _piCurrentRef.value = null
            _piCurrentKey.value = null
            _kimiCurrentRef.value = null
            _kimiCurrentKey.value = null
            _cursorCurrentRef.value = null
            _grokCurrentRef.value = null
            _ccCurrentKey.value = null
            _codexCurrentKey.value = null
            _cursorCurrentKey.value = null
            _grokCurrentKey.value = null
            _codexDraftAdoption.value = null
            persistenceGeneration
        }
        _mode.value = "none"
        // Skip the cleanup if a newer generation has started meanwhile.
        scope.launch {
            currentSessionPersistenceMutex.withLock {
                if (generation != persistenceGeneration) return@withLock
                if (_ccCurrentKey.value == null) prefs.setCcLastSession(null)
                if (_codexCurrentKey.value == null) prefs.setCodexLastSession(null)
                if (_cursorCurrentKey.value == null) prefs.setCursorLastSession(null)
                if (_grokCurrentKey.value == null) prefs.setGrokLastSession(null)
                if (_mode.value == "none") prefs.setAgentDisplayMode(null)
            }
        }
    }

    /**
     * A null key clears the stored session. Example: "abc" is selected, then "def", before either
     * write runs. The first job sees the current key "def" ≠ "abc" and skips; the second writes
     * "def". The mutex keeps the jobs from overlapping.
     */
    private fun persistCurrentSession(engine: String, key: String?) {
        // Engines without a persisted last session.
        if (engine in setOf("kimi", "dsh", "opencode", "antigravity", "pi")) return
        val account = accounts.state.value.account
        val generation = persistenceGeneration
        scope.launch {
            currentSessionPersistenceMutex.withLock {
                if (generation != persistenceGeneration ||
                    account != accounts.state.value.account ||
                    currentKey(engine).value != key
                ) return@withLock
                when (engine) {
                    "codex" -> prefs.setCodexLastSession(key)
                    "cursor" -> prefs.setCursorLastSession(key)
                    "grokbuild" -> prefs.setGrokLastSession(key)
                    else -> prefs.setCcLastSession(key)
                }
            }
        }
    }
}
