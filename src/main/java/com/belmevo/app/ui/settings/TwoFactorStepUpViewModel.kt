package com.belmevo.app.ui.settings

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The step-up verification flow: verify an enrolled TOTP code, then mint fresh
 * recovery codes or deactivate the factor (disable). Every in-flight step checks
 * the signed-in account and discards its result if that identity changed.
 */
@HiltViewModel
class TwoFactorStepUpViewModel @Inject constructor(
    private val auth: SupabaseAuth,
    private val api: QuanemexCloudAPI
) : ViewModel() {

    private val _phase = MutableStateFlow<StepUpPhase>(StepUpPhase.LoadingFactor)
    val phase: StateFlow<StepUpPhase> = _phase.asStateFlow()
    private val _verifying = MutableStateFlow(false)
    val verifying: StateFlow<Boolean> = _verifying.asStateFlow()
    private val _error = MutableStateFlow<TwoFactorError?>(null)
    val error: StateFlow<TwoFactorError?> = _error.asStateFlow()

    /** Bumped when a step fails so the UI clears the entered code. */
    private val _clearTick = MutableStateFlow(0)
    val clearTick: StateFlow<Int> = _clearTick.asStateFlow()

    private var factorId: String? = null

    /** The signed-in account the current step belongs to; a changed identity discards it. */
    private var account: String? = null
    /**
     * False when no account was captured, so such results are always dropped.
     */
    private fun current(): Boolean = account != null && account == auth.currentUserId

    /** Resolve the account's verified TOTP factor so step-up can re-verify it. */
    fun loadFactor() {
        // Captured before launching so a sign-in change during the fetch discards the result.
        account = auth.currentUserId
        _phase.value = StepUpPhase.LoadingFactor
        _error.value = null
        viewModelScope.launch {
            val next = auth.fetchUser().fold({ user ->
                val id = TwoFactorPolicy.verifiedTotpFactors(user).firstOrNull()?.id
                if (id != null) {
                    factorId = id
                    StepUpPhase.Code
                } else {
                    StepUpPhase.Failed(L10n.TwoFactor.notEnrolled)
                }
            }, { StepUpPhase.Failed(TwoFactorCopy.message(twoFactorError(it))) })
            // On a switched account the phase stays LoadingFactor.
            if (current()) _phase.value = next
        }
    }

    fun clearError() { _error.value = null }

    fun verifyThenAct(digits: String, disable: Boolean) {
        val fid = factorId ?: return
        // Entry needs both a resolved factor and the Code phase; a second tap while a verify is
        // pending is ignored.
        if (_verifying.value || _phase.value != StepUpPhase.Code) return
        _verifying.value = true
        _error.value = null
        viewModelScope.launch {
            auth.verifyTotp(fid, digits).fold({
                // Cleared before the identity check so the spinner stops even when the result is
                // dropped.
                _verifying.value = false
                if (!current()) return@launch // account switched mid-flight
                // Leaving Code here keeps further submissions blocked once verifying is false
                // again.
                _phase.value = StepUpPhase.Working
                val next = try {
                    if (disable) StepUpPhase.Disabled(api.mfaDisable())
                        else StepUpPhase.Codes(api.mfaRecoveryCodes())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _clearTick.value = _clearTick.value + 1
                    StepUpPhase.Failed(TwoFactorCopy.cloudMessage(e))
                }
                if (current()) _phase.value = next
            }, {
                _verifying.value = false
                if (!current()) return@launch // account switched mid-flight
                _clearTick.value = _clearTick.value + 1
                _error.value = twoFactorError(it)
            })
        }
    }

    /** Drop the resolved factor and return to loading. */
    fun forget() {
        // The account is kept; verifyThenAct does nothing until loadFactor resolves a factor
        // again.
        factorId = null
        _phase.value = StepUpPhase.LoadingFactor
        _error.value = null
    }
}
