package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.ui.cc.AgentConnectLifecyclePolicy
import com.belmevo.app.ui.chat.RefreshState
import com.belmevo.app.ui.components.AgentBridgeChainPolicy
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GrokChatViewModel : ViewModel() {
    private fun recordServerReachability(reached: Boolean) {
        // Cancelled on every call, so an older timer can never clear a newer positive mark, and a
        // negative mark stops any pending expiry.
        serverReachExpiry?.cancel()
        _probeReached.value = reached
        if (!reached) return
        // A positive reachability mark expires after one minute.
        serverReachExpiry = viewModelScope.launch {
            delay(60_000L)
            _probeReached.value = false
        }
    }

    fun forceRefresh() {
        if (_refreshState.value == RefreshState.LOADING) return
        viewModelScope.launch {
            _refreshState.value = RefreshState.LOADING
            // Captured before any loading so the outcome can check whether the request scope
            // changed while this refresh ran.
            val baseline = requestScope
            resetRecoveryBudget()
            val extras = launch { loadExtras() }
            // Reload the current open session unless it is still a draft.
            val key = _open.value?.key
            val keyed = key != null && !GrokNewSessionPolicy.isDraft(key)
            // With no open session, or only a draft, there is no history to pin, so this counts as
            // pinned.
            val pinned = if (!keyed) true else loadHistory(key!!, GrokHistoryPinReason.HEADER_REFRESH)
            // Extras must finish before the outcome is judged.
            extras.join()
            val storage = _blocks.value.map(::toCached)
            val rebind = !_online.value
            // With no recorded Mac tail, nothing can be behind, so this passes.
            val macAhead = lastMacTail?.let { GrokRefreshPolicy.macTailOnPaper(storage, it) } ?: true
            _refreshState.value = if (GrokRefreshPolicy.headerSucceeded(
                keyed, pinned, rebind, macAhead,
                GrokHistoryRecoveryPolicy.headerCurrentScope(baseline, requestScope),
                historyVerified,
            )) RefreshState.SUCCESS else RefreshState.FAILURE
            // The result stays visible for 1.8 s. If another refresh has set LOADING by then, its
            // state is left alone.
            delay(1800)
            if (_refreshState.value != RefreshState.LOADING) _refreshState.value = RefreshState.IDLE
        }
    }

    private var lastMacTail: List<GrokCachedTurn>? = null

    fun noteRpc(error: Throwable?) {
        // An HTTP answer or a bridge-offline RPC error proves the server was reached.
        if (error == null) return
        if (AgentConnectLifecyclePolicy.httpAnswered(error.message) ||
            AgentBridgeChainPolicy.isBridgeOfflineRpc(null, error.message)) {
            recordServerReachability(true)
        }
        _lastCloudOnline.value = AgentBridgeChainPolicy.lastCloudOnlineAfterRpc(
            previous = _lastCloudOnline.value,
            ack = null,
            error = error.message,
        )
        // Only an explicit false closes the gate; null leaves the current state unchanged.
        if (_lastCloudOnline.value == false) {
            _online.value = false
            _ready.value = false
        }
    }
    private var probeAccountId: String? = null
    private var probeGeneration = 0L
    private var serverReachExpiry: Job? = null

    /** Account-scoped temporary composer state; never part of the paper. */
    fun adoptProbeAccount() {
        // Runs on every call, even when the probe account is unchanged.
        adoptPaperAccount()
        val accountId = accountId()
        if (accountId == probeAccountId) return
        probeAccountId = accountId
        probeGeneration++
        _createFailed.value = false
        _sendFailureNotice.value = null
        recordServerReachability(false)
        _lastCloudOnline.value = null
        // The old row belongs to the old account; closed is the truthful gate
        // until the new account’s freshly bound probe passes.
        _online.value = false
        _ready.value = false
    }

    private var paperAccountId: String? = null

    /** Rebinds to this account's paper when the account changes: cancels the
     * outgoing account's send queue, reloads the selected computer and cache,
     * and restores the last-used session if it is still listed. */
    private fun adoptPaperAccount() {
        val accountId = accountId()
        if (accountId == paperAccountId) return
        sendQueue.cancelAccount()
        _sending.value = false
        paperAccountId = accountId
        stopObserving()
        resetForComputer()
        selectedComputerId = api.workDevices.state.value.computerId
        hydrateFromCache()
        val lastKey = agentDisplayMode.currentKey("grokbuild").value
        // Restores only a session that is still listed after hydrating from cache.
        if (lastKey != null && _sessions.value.any { it.key == lastKey }) {
            restoreLast()
        }
        if (active.value) {
            startWatching()
            refresh()
        }
    }

}
