package com.belmevo.app.ui.codex

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionCatalog
import com.belmevo.app.data.model.CodexSessionWindow
import com.belmevo.app.ui.session.SessionListRefreshPolicy
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class CodexConnectionViewModel : ViewModel() {

    private val _sessions = MutableStateFlow<List<CCSession>>(emptyList())

    private val _manualRefreshState = MutableStateFlow<CodexManualRefreshState>(CodexManualRefreshState.Idle)

    private val _sessionWindow = MutableStateFlow<CodexSessionWindow?>(null)

    private val _windowHeld = MutableStateFlow(false)

    private enum class CatalogAdmission {
        Applied,
        Held,
        Dropped
    }

    private var windowRenewal = CodexRenewalState()

    private var lastWideningSeq: Long = 0L

    private var sessionRefreshJob: Deferred<CodexSessionRefreshResult>? = null

    private var statusAccountGeneration: Long = 0L

    /**
     * Dropped leaves sessions, window and renewal state untouched.
     */
    private fun admitCatalog(
        catalog: CodexSessionCatalog,
        readSeq: Long,
        renewalSource: CodexRenewalSource
    ): CatalogAdmission {
        val currentWindow = _sessionWindow.value
        // 早于最近一次变宽的乱序窄读一律丢弃，不覆盖 window/sessions。
        if (CodexSessionWindowPolicy.isStaleNarrowRead(
                readSeq,
                lastWideningSeq,
                catalog.sessionWindow?.pages,
                currentWindow?.pages
            )
        ) {
            return CatalogAdmission.Dropped
        }
        val incoming = catalog.sessions.codexSessionListForDisplay()
        return when (
            CodexSessionWindowPolicy.decideSnapshot(
                catalog.sessionWindow,
                requestedPages()
            )
        ) {
            CodexWindowSnapshotAction.Apply -> {
                // 只有实际应用了快照才重置 renewal 状态。
                windowRenewal = CodexRenewalState()
                // A missing window counts as 0 pages, so any non-null incoming window widens a
                // null current one.
                if ((catalog.sessionWindow?.pages ?: 0) > (currentWindow?.pages ?: 0)) {
                    // 基线只在页数变宽时抬高。
                    lastWideningSeq = readSeq
                }
                _sessions.value = incoming
                _sessionWindow.value = catalog.sessionWindow
                _windowHeld.value = false
                CatalogAdmission.Applied
            }

            CodexWindowSnapshotAction.Hold -> {
                _sessions.value = CodexSessionWindowPolicy.mergeHeldRows(_sessions.value, incoming)
                _windowHeld.value = true
                // 有来源的续费读被保持时记为失败；否则到期即补排续费。
                val now = SystemClock.elapsedRealtime()
                if (renewalSource != CodexRenewalSource.None) {
                    windowRenewal = CodexSessionWindowPolicy.afterRenewalFailure(
                        windowRenewal, renewalSource, now
                    )
                } else if (CodexSessionWindowPolicy.renewalDue(windowRenewal, now)) {
                    scheduleWindowRenewal()
                }
                CatalogAdmission.Held
            }
        }
    }

    private var windowRenewalScheduled = false

    private fun scheduleWindowRenewal() {
        // At most one pending renewal coroutine; further Hold results while it waits are folded
        // into it.
        if (windowRenewalScheduled) return
        windowRenewalScheduled = true
        // Captured before waiting; a null namespace means no renewal will run.
        val accountGeneration = workContext()?.cacheNamespace
        viewModelScope.launch(Dispatchers.Main) {
            // 先等在途刷新全部结束，再决定是否发起后台续费刷新。
            try {
                // Re-read sessionRefreshJob on each pass, since a newer refresh may replace it
                // while we join; leave only once no job exists or the current one has completed.
                while (true) {
                    val job = sessionRefreshJob ?: break
                    if (job.isCompleted) break
                    job.join()
                }
            } finally {
                // Cleared in finally so a cancelled wait does not block every later renewal from
                // being scheduled.
                windowRenewalScheduled = false
            }
            // 命名空间未变且窗口仍被保持时才续费。
            if (accountGeneration != null
                && accountGeneration == workContext()?.cacheNamespace
                && _windowHeld.value
            ) {
                // A null request means there is nothing to renew.
                val nominal = CodexSessionWindowPolicy.manualRefreshRequest(requestedPages())
                if (nominal != null) {
                    runSessionRefresh(
                        selectDefaultIfNone = false,
                        forceSync = true,
                        request = nominal,
                        manualFeedback = false,
                        backgroundRenewal = true
                    )
                }
            }
        }
    }

    private suspend fun awaitWithManualFeedback(
        existing: Deferred<CodexSessionRefreshResult>
    ): CodexSessionRefreshResult {
        // 账号代际变化后，旧请求不得改写新账号的手动刷新状态。
        val account = statusAccountGeneration
        val startNs = SystemClock.elapsedRealtime()
        _manualRefreshState.value = CodexManualRefreshState.Refreshing
        val result = try {
            existing.await()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            CodexSessionRefreshResult(success = false)
        }
        // 同步状态至少显示最短时长后再给出结果。
        val remaining = SessionListRefreshPolicy.remainingSyncingMs(
            SystemClock.elapsedRealtime() - startNs
        )
        delay(remaining)
        // A stale account's result is returned as failure without touching the shown state.
        if (account != statusAccountGeneration) {
            return CodexSessionRefreshResult(success = false)
        }
        _manualRefreshState.value = if (result.success) CodexManualRefreshState.Success
        else CodexManualRefreshState.Failed
        // Success or Failed stays visible for one second, then reverts to Idle.
        delay(1000)
        // Reset only if the account is unchanged and the state is still a result, so a newer
        // Refreshing is not overwritten.
        if (account == statusAccountGeneration &&
            (_manualRefreshState.value == CodexManualRefreshState.Success ||
                _manualRefreshState.value == CodexManualRefreshState.Failed)
        ) {
            _manualRefreshState.value = CodexManualRefreshState.Idle
        }
        return result
    }
}
