/*
 * Drives the post-login onboarding screens through one phase flow that starts at LOADING. On
 * creation, and again through restartIfDone, load refreshes the subscription and checks for
 * devices. It then passes those facts to OnboardingPostLoginPolicy, whose decision may switch the
 * connection mode to cloud and picks the next phase. The public methods are the user's actions on
 * each screen and move the phase between CHOOSE_PLAN, MY_OPENCLAW, NOTIFICATIONS and DONE.
 */
package com.belmevo.app.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.service.NotificationPromptManager
import com.belmevo.app.websocket.UnifiedWSManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@HiltViewModel
class OnboardingPostLoginViewModel @Inject constructor(
    private val subscriptions: SubscriptionRepository,
    private val cloudAPI: QuanemexCloudAPI,
    private val prefs: PreferencesManager,
    private val wsManager: UnifiedWSManager,
    private val notifications: NotificationPromptManager,
) : ViewModel() {

    private val _phase = MutableStateFlow(OnboardingPostLoginPhase.LOADING)
    val phase: StateFlow<OnboardingPostLoginPhase> = _phase.asStateFlow()

    init {
        viewModelScope.launch { load() }
    }

    /** The view model is the activity's and outlives a sign-out: the flow shown again loads afresh. */
    fun restartIfDone() {
        // Only a finished flow restarts; while loading or on any earlier step this call does
        // nothing, so no second load starts.
        if (_phase.value != OnboardingPostLoginPhase.DONE) return
        _phase.value = OnboardingPostLoginPhase.LOADING
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        // A stored pending agent ends the flow at once, with no network calls and no policy
        // decision.
        if (prefs.getOnboardingPendingAgent() != null) {
            _phase.value = OnboardingPostLoginPhase.DONE
            return
        }

        // Errors and timeouts while loading are treated as "no devices".
        val hasDevices = withTimeoutOrNull(20_000L) {
            // A timeout cancels this block, and rethrowing cancellation lets withTimeoutOrNull
            // turn it into null, which becomes false. It also lets cancellation of the view model
            // stop the load.
            try {
                subscriptions.refresh()
                cloudAPI.getMyDevices().isNotEmpty()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
        } ?: false

        // This is read after refresh; if refresh failed or timed out, it is whatever state the
        // repository already held.
        val subscriptionState = subscriptions.state.value
        val decision = OnboardingPostLoginPolicy.routeAfterUserStateLoaded(
            hasPendingAgent = false,
            hasDevices = hasDevices,
            isEntitled = subscriptionState.isEntitled,
            mayOfferSubscription = subscriptionState.canSubscribe,
        )
        // The mode is saved and the socket reconnected before the phase changes, so the next
        // screen follows the cloud mode.
        if (decision.selectCloud) selectMode("cloud")
        when (decision.step) {
            OnboardingPostLoginStep.HOME -> _phase.value = OnboardingPostLoginPhase.DONE
            OnboardingPostLoginStep.NOTIFICATIONS -> toNotifications()
            OnboardingPostLoginStep.CHOOSE_PLAN -> _phase.value = OnboardingPostLoginPhase.CHOOSE_PLAN
        }
    }

    private suspend fun selectMode(mode: String) {
        prefs.setConnectionMode(mode)
        wsManager.reconnectNow()
    }

    private fun toNotifications() {
        // If permission is already granted, the prompt is skipped and the flow ends.
        _phase.value = if (notifications.isPermissionGranted) {
            OnboardingPostLoginPhase.DONE
        } else {
            OnboardingPostLoginPhase.NOTIFICATIONS
        }
    }

    fun chooseQuanemexAI() {
        viewModelScope.launch {
            selectMode("cloud")
            toNotifications()
        }
    }

    fun chooseMyOpenClaw() {
        _phase.value = OnboardingPostLoginPhase.MY_OPENCLAW
    }

    fun backToPlan() {
        _phase.value = OnboardingPostLoginPhase.CHOOSE_PLAN
    }

    fun finishMyOpenClaw() {
        toNotifications()
    }

    fun markNotificationPrompted() {
        viewModelScope.launch { notifications.markPrompted() }
    }

    fun setMarketingNotifications(optIn: Boolean) {
        viewModelScope.launch { prefs.setMarketingNotifications(optIn) }
    }

    fun finish() {
        _phase.value = OnboardingPostLoginPhase.DONE
    }
}
