/*
 * Keeps the model settings and model catalog for one open Codex session in a StateFlow, and clears
 * them whenever the session id or signed-in account changes. open, refresh and change start
 * coroutines that call the injected requests. Each coroutine captures the generation counter and
 * drops its result once open has moved on or the account differs. The serial counter is bumped by
 * observe, disconnected and change, so a slower read or write can tell that newer data arrived and
 * keep it.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CodexModelOption
import com.belmevo.app.data.model.CodexModelSelection
import com.belmevo.app.data.model.CodexSessionSettings
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Owns one explicit Codex session model without leaking it between chats. */
class CodexSessionSettingsController(
    private val scope: CoroutineScope,
    private val userId: () -> String?,
    private val settingsRequest: suspend (String, org.json.JSONObject?, String?) -> org.json.JSONObject?,
    private val catalogRequest: suspend (String) -> List<CodexModelOption>?,
) {
    /**
     * Binds the three request functions to the cloud API's methods.
     */
    constructor(api: QuanemexCloudAPI, scope: CoroutineScope) : this(
        scope,
        api::currentUserIdForStorage,
        api::codexSessionSettings,
        api::codexSessionModelCatalog,
    )

    private val mutable = MutableStateFlow(CodexSettingsState())
    val state: StateFlow<CodexSettingsState> = mutable.asStateFlow()
    /**
     * Empty until open runs; refresh ignores a blank id and "new".
     */
    private var session = ""
    private var account: String? = null
    /**
     * Incremented by open on each session or account switch; launched work compares its captured
     * copy through current().
     */
    private var generation = 0
    private var reading: Job? = null

    fun open(id: String) {
        val current = userId()
        // Reopening the same session under the same account keeps the current state and only
        // refreshes.
        if (session != id || account != current) {
            generation += 1
            reading?.cancel()
            reading = null
            session = id
            account = current
            mutable.value = CodexSettingsState()
        }
        refresh()
    }

    fun disconnected() {
        reading?.cancel()
        reading = null
        // Bumping serial makes an in-flight read or change skip applying settings it fetched
        // before this point.
        mutable.value = mutable.value.copy(
            fresh = false,
            changing = false,
            serial = mutable.value.serial + 1,
        )
    }

    fun observe(json: String) {
        // Pushed settings are ignored once the account no longer matches the one seen by open.
        if (account != userId()) return
        val parsed = runCatching { CodexSessionSettings.parse(org.json.JSONObject(json)) }.getOrNull()
        val current = mutable.value
        mutable.value = current.copy(
            settings = parsed ?: current.settings,
            fresh = parsed != null,
            message = when {
                parsed == null -> copy("会话设置未同步，请刷新。", "Session settings are not synced. Refresh to check.")
                // During a change or after an unresolved one, the pending message stays instead of
                // being cleared by a push.
                current.changing || current.unresolved -> current.message
                else -> null
            },
            serial = current.serial + 1,
        )
    }

    fun refresh() {
        // changing is also set while a read runs, so this covers both an active change and an
        // active read.
        if (session.isBlank() || session == "new" || mutable.value.changing) return
        if (reading?.isActive == true) return
        val epoch = generation
        reading = scope.launch {
            // Checked again inside the coroutine because the session or account may change before
            // it starts.
            if (mutable.value.changing || !current(epoch)) return@launch
            read(epoch)
        }
    }

    private fun current(epoch: Int) = epoch == generation && account == userId()

    private suspend fun read(epoch: Int) {
        // Snapshot of serial; if observe, disconnected or change bumps it during the request,
        // these fetched settings are dropped as older.
        val serial = mutable.value.serial
        mutable.value = mutable.value.copy(changing = true)
        val response = cancellableResult { settingsRequest(session, null, null) }.getOrNull()
        if (!current(epoch)) return
        val settings = CodexSessionSettings.parse(response?.optJSONObject("settings"))
        if (serial == mutable.value.serial) {
            val newer = mutable.value
            mutable.value = newer.copy(
                settings = settings ?: newer.settings,
                fresh = settings != null,
                message = when {
                    settings == null -> copy("暂时无法读取会话模型，请重试。", "Session model unavailable. Try again.")
                    !settings.writable -> copy("这台电脑暂不支持修改会话模型。", "This computer does not support changing session settings.")
                    else -> null
                },
                unresolved = settings == null && newer.unresolved,
            )
        }
        // The catalog is still fetched when the settings were dropped; an empty or failed result
        // keeps the previous catalog.
        val catalog = cancellableResult { catalogRequest(session) }.getOrNull()
        if (!current(epoch)) return
        val newer = mutable.value
        mutable.value = newer.copy(
            catalog = catalog?.takeIf { it.isNotEmpty() } ?: newer.catalog,
            changing = false,
        )
    }

    fun change(selection: CodexModelSelection) {
        val current = mutable.value
        val base = current.settings ?: return
        if (!current.fresh || !base.writable || current.blocksSend) return
        val epoch = generation
        val targetSession = session
        // Serial goes from s to s+1 here; the check after the request applies the returned
        // settings only if it is still s+1.
        mutable.value = current.copy(
            changing = true,
            message = null,
            serial = current.serial + 1,
        )
        scope.launch {
            if (!current(epoch)) return@launch
            val response = cancellableResult {
                settingsRequest(targetSession, selection.json(), base.revision)
            }.getOrNull()
            if (!current(epoch)) return@launch
            val returned = CodexSessionSettings.parse(response?.optJSONObject("settings"))
            if (mutable.value.serial == current.serial + 1 && returned != null) {
                // Apply the returned settings only if no other update happened since the request.
                mutable.value = mutable.value.copy(settings = returned, fresh = true)
            }
            // A failed request or an "unconfirmed" status marks the settings stale and re-reads
            // them, after waiting for any running refresh so two reads never overlap.
            if (response == null || response.optString("status") == "unconfirmed") {
                mutable.value = mutable.value.copy(fresh = false, unresolved = true)
                reading?.join()
                read(epoch)
            }
            if (!current(epoch)) return@launch
            val confirmed = mutable.value.fresh &&
                mutable.value.settings?.selection == selection &&
                (response == null || response.optString("status") in listOf("applied", "unconfirmed"))
            mutable.value = mutable.value.copy(
                changing = false,
                message = when {
                    // unresolved outranks confirmed, so a change is reported as done only after a
                    // successful read or a direct response.
                    mutable.value.unresolved -> copy(
                        "切换结果尚未确认。请刷新会话设置后继续发送。",
                        "Change unresolved. Refresh session settings before sending.",
                    )
                    confirmed -> copy("已更新，下一轮生效", "Updated for the next turn")
                    else -> copy(
                        "切换未确认，请刷新会话设置后重试。",
                        "Change not confirmed. Refresh session settings and try again.",
                    )
                },
            )
        }
    }

    /**
     * Cancellation is rethrown so that cancelling a job through open or disconnected stops the
     * coroutine instead of being returned as a failed request.
     */
    private suspend fun <T> cancellableResult(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Picks the Chinese or English text by the current L10n locale.
     */
    private fun copy(zh: String, en: String) = if (L10n.isZh()) zh else en
}
