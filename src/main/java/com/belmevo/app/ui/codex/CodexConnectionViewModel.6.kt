package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CodexSessionWindow
import com.belmevo.app.data.model.CodexSessionWindowRequest
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow

class CodexConnectionViewModel : ViewModel() {
    private val _sessionWindow = MutableStateFlow(CodexSessionWindow())

    private var sessionRefreshJob: Deferred<CodexSessionRefreshResult>? = null
    private var sessionRefreshJobForce = false
    private var sessionRefreshJobRequest = CodexSessionWindowRequest()
    private var sessionRefreshJobFeedback = false
    private var pendingLiveReload = false
    private var statusAccountGeneration = 0L

    /** Number of pages requested for the current work context's cache namespace. */
    private fun requestedPages(): Int = CodexRequestedDepth.pages(workContext()?.cacheNamespace)

    /** Requests the sessions before the current window; false when there is nothing earlier. */
    suspend fun loadEarlierSessions(): Boolean {
        // When the policy offers no earlier window, no refresh runs.
        val request = CodexSessionWindowPolicy.loadEarlierRequest(_sessionWindow.value) ?: return false
        return runSessionRefresh(
            selectDefaultIfNone = false,
            forceSync = true,
            request = request,
            manualFeedback = false,
        ).success
    }

    /** Runs a search request through the shared session refresh. */
    suspend fun searchComputer(query: String): CodexRemoteSearchOutcome {
        val request = CodexSessionWindowPolicy.searchRequest(_sessionWindow.value, query)
            ?: return CodexRemoteSearchOutcome(false)
        val result = runSessionRefresh(
            selectDefaultIfNone = false,
            forceSync = true,
            request = request,
            manualFeedback = false,
        )
        return CodexRemoteSearchOutcome(
            success = result.success,
            networkSucceeded = result.includeResult,
            acceptedId = request.includeIds.firstOrNull(),
        )
    }

    /** Joins the running session refresh job or starts a new one. */
    private suspend fun runSessionRefresh(
        selectDefaultIfNone: Boolean,
        forceSync: Boolean,
        request: CodexSessionWindowRequest?,
        manualFeedback: Boolean,
        backgroundRenewal: Boolean = false,
    ): CodexSessionRefreshResult {
        adoptCurrentAccountCache()
        // Captured after adopting the account cache, so later comparisons detect only account
        // changes made while this call waits.
        val generation = statusAccountGeneration
        while (true) {
            // A completed job counts as no job, so a new one starts.
            val current = sessionRefreshJob?.takeUnless { it.isCompleted }
            if (current != null) {
                // Unforced callers share whatever job is running, whatever its request.
                if (!forceSync) return current.await()
                // A running job that was not forced never satisfies a forced request, which falls
                // through and starts a new job that replaces it.
                if (sessionRefreshJobForce) {
                    // A request covered by the running job reuses its result; otherwise wait
                    // for that job to finish and try again.
                    if (sessionRefreshJobRequest.covers(request)) {
                        return if (manualFeedback && !sessionRefreshJobFeedback)
                            awaitWithManualFeedback(current) else current.await()
                    }
                    current.join()
                    // If the account generation changed while waiting, this call fails instead of
                    // refreshing on behalf of a different account.
                    if (generation != statusAccountGeneration) {
                        return CodexSessionRefreshResult(success = false)
                    }
                    continue
                }
            }
            val created = viewModelScope.async {
                performSessionRefresh(
                    selectDefaultIfNone,
                    forceSync,
                    request,
                    manualFeedback,
                    backgroundRenewal,
                )
            }
            sessionRefreshJob = created
            sessionRefreshJobForce = forceSync
            // A null request is recorded as the default request for later coverage checks.
            sessionRefreshJobRequest = request ?: CodexSessionWindowRequest()
            sessionRefreshJobFeedback = manualFeedback
            created.invokeOnCompletion {
                // Only the job still registered clears the shared state, so an older job that
                // finishes after being replaced leaves the newer job's fields alone.
                if (sessionRefreshJob === created) {
                    sessionRefreshJob = null
                    sessionRefreshJobForce = false
                    sessionRefreshJobRequest = CodexSessionWindowRequest()
                    sessionRefreshJobFeedback = false
                    // Die Reloads hinter diesem Lauf werden zu genau einem neuen Refresh,
                    // gestartet erst nach dem Compare-and-clear.
                    if (pendingLiveReload) {
                        pendingLiveReload = false
                        reloadSessionsLive()
                    }
                }
            }
            return created.await()
        }
    }

}
