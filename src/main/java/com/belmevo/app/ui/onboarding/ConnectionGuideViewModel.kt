/*
 * Pairs an agent by code or automatically, and exposes progress as a state flow the guide screens
 * observe. Each attempt goes from Idle to Connecting, then to Success or Error. On success the
 * socket manager is told the outcome's instance type and reconnects. State returns to Idle through
 * resetState, or when the user id from socket subscriptions changes after its first value.
 */
package com.belmevo.app.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belmevo.app.data.remote.ConnectionPairingManager
import com.belmevo.app.websocket.UnifiedWSManager
import com.belmevo.app.websocket.UserIdFlow

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

@HiltViewModel
class ConnectionGuideViewModel @Inject constructor(
    private val pairing: ConnectionPairingManager,
    val wsManager: UnifiedWSManager,
) : ViewModel() {

    sealed interface PairState {
        data object Idle : PairState
        data object Connecting : PairState
        data object Success : PairState
        data class Error(val message: String) : PairState
    }

    private val _state = MutableStateFlow<PairState>(PairState.Idle)
    val state: StateFlow<PairState> = _state.asStateFlow()

    /**
     * drop(1) skips the current user's initial value, so only a later change resets the state.
     */
    init {
        // The view model can be the activity's and outlive a sign-out: the next account starts idle.
        viewModelScope.launch { UserIdFlow(wsManager.subscriptions.state).distinctUntilChanged().drop(1).collect { resetState() } }
    }

    fun resetState() { _state.value = PairState.Idle }

    fun bindWithCode(code: String, hermes: Boolean) {
        // Calls made while Connecting are ignored, keeping one request in flight from this view
        // model.
        if (_state.value is PairState.Connecting) return
        _state.value = PairState.Connecting
        viewModelScope.launch {
            try {
                val outcome = pairing.bindWithPairingCode(code, hermes)
                // Success is set only after pairing, mode marking and reconnect all return without
                // throwing.
                wsManager.markModeActivated(outcome.instanceType)
                wsManager.reconnectNow()
                _state.value = PairState.Success
            } catch (e: Exception) {
                // A failure at any step lands here, and a null message falls back to fixed text.
                _state.value = PairState.Error(e.message ?: "Pairing failed")
            }
        }
    }

    /**
     * Follows the same steps as bindWithCode, but without a code and with different fallback error
     * text.
     */
    fun autoConnect(hermes: Boolean) {
        if (_state.value is PairState.Connecting) return
        _state.value = PairState.Connecting
        viewModelScope.launch {
            try {
                val outcome = pairing.autoConnect(hermes)
                wsManager.markModeActivated(outcome.instanceType)
                wsManager.reconnectNow()
                _state.value = PairState.Success
            } catch (e: Exception) {
                _state.value = PairState.Error(e.message ?: "Connection failed")
            }
        }
    }
}
