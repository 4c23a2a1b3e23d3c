package com.belmevo.app.ui.settings

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.ComputerLinkHttpError
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Backs the security alert screen: loads the event the user opened and sends the
 * user's verdict on it. Every async result is only applied while its work-device
 * ticket is still current.
 */
@HiltViewModel
class SecurityEventViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val prefs: PreferencesManager,
) : ViewModel() {

    private val _load = MutableStateFlow<SecurityAlertLoad>(SecurityAlertLoad.Loading)
    val load: StateFlow<SecurityAlertLoad> = _load.asStateFlow()

    private val _phase = MutableStateFlow<SecurityAlertPhase>(SecurityAlertPhase.Idle)
    val phase: StateFlow<SecurityAlertPhase> = _phase.asStateFlow()

    private val _thisDeviceId = MutableStateFlow<String?>(null)
    val thisDeviceId: StateFlow<String?> = _thisDeviceId.asStateFlow()

    /** Whether a turn-it-on nudge for two-factor may be shown.
     *  Fail-closed: stays false until a check completes successfully with enrolled=false.
     *  On any error stays false. */
    private val _offersTwoFactor = MutableStateFlow(false)
    val offersTwoFactor: StateFlow<Boolean> = _offersTwoFactor.asStateFlow()

    /** Generation counter for the mfaStatus lookup; rejects stale landings. */
    private var mfaGeneration = 0

    /** Calls mfaStatus() and sets offersTwoFactor. Errors other than cancellation are
     *  swallowed and leave the value false. */
    fun refreshTwoFactor() {
        // Reset before the lookup so a true from an earlier check is never shown while this one is
        // pending.
        _offersTwoFactor.value = false
        // A newer call bumps the counter, so an older lookup that lands later is dropped.
        val inner = ++mfaGeneration
        val ticket = api.workDevices.ticket()
        viewModelScope.launch {
            val status = try {
                api.mfaStatus()
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope ends the coroutine instead of being read as
                // "not enrolled".
                throw e
            } catch (_: Exception) {
                null
            }
            // Both checks must pass: the newest lookup only, under a ticket that is still current.
            if (inner == mfaGeneration && current(ticket)) {
                _offersTwoFactor.value = (status != null && !status.enrolled)
            }
        }
    }

    /** Which event is meant. Set by open(), read by every later load. */
    private var request: String? = null

    /** The ticket taken by the last reload; the verdict's landing is checked against it. */
    private var owner: AgentWorkDeviceStore.Ticket? = null

    fun open(eventId: String) {
        request = eventId
        // A newly opened card starts from Idle, not from the previous card's result.
        _phase.value = SecurityAlertPhase.Idle
        reload()
        refreshTwoFactor()
    }

    fun reload() {
        val ticket = api.workDevices.ticket()
        // Kept so a verdict sent after this reload lands only while this ticket is current.
        owner = ticket
        // Read now, so a later open() does not change which event this load picks.
        val want = request
        _load.value = SecurityAlertLoad.Loading
        viewModelScope.launch {
            // Set before the event fetch, so it is filled even when that fetch fails.
            _thisDeviceId.value = prefs.deviceId.first()
            val next = try {
                SecurityEventPolicy.pick(api.securityEvents(), want)
                    ?.let { SecurityAlertLoad.Loaded(it) } ?: SecurityAlertLoad.Missing
            } catch (e: CancellationException) {
                // Cancellation must propagate, not become Failed.
                throw e
            } catch (_: Exception) {
                SecurityAlertLoad.Failed
            }
            // A load started under an old ticket leaves the screen as it is.
            if (current(ticket)) _load.value = next
        }
    }

    /** Moves to the remove confirmation unless a verdict is in flight. */
    fun confirmRemove() {
        if (_phase.value == SecurityAlertPhase.Working) return
        _phase.value = SecurityAlertPhase.ConfirmRemove
    }

    fun backToIdle() {
        if (_phase.value == SecurityAlertPhase.Working) return
        _phase.value = SecurityAlertPhase.Idle
    }

    fun verdict(event: SecurityEvent, notMe: Boolean, onClose: () -> Unit) {
        // Blocks a second verdict while one is in flight.
        if (_phase.value == SecurityAlertPhase.Working) return
        _phase.value = SecurityAlertPhase.Working
        // Tied to the ticket of the last reload, not to a new ticket taken now.
        val ticket = owner
        viewModelScope.launch {
            try {
                val result = api.securityVerdict(event.id, if (notMe) "not_me" else "me")
                if (!current(ticket)) return@launch
                if (!notMe) {
                    _phase.value = SecurityAlertPhase.Idle
                    onClose()
                    return@launch
                }
                // "Not me": report the removal only if the server confirms it.
                _phase.value =
                    if (!result.removed) SecurityAlertPhase.Failed(L10n.SecurityAlert.removeFailed)
                    else SecurityAlertPhase.Removed(SecurityEventPolicy.stopConfirmed(result))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!current(ticket)) return@launch
                // A 404 is the server saying this alert no longer exists — not a transient outage.
                if (ComputerLinkHttpError.parse(e).status == 404) {
                    _load.value = SecurityAlertLoad.Missing
                    _phase.value = SecurityAlertPhase.Idle
                    return@launch
                }
                // Any other failure: the screen says no answer came back.
                _phase.value = SecurityAlertPhase.Failed(L10n.SecurityAlert.noAnswer)
            }
        }
    }

    /**
     * A null ticket counts as not current, so nothing lands.
     */
    private fun current(ticket: AgentWorkDeviceStore.Ticket?) =
        ticket != null && api.workDevices.current(ticket, false)
}
