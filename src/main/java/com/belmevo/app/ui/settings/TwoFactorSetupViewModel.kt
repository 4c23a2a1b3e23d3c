package com.belmevo.app.ui.settings

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives 2FA (TOTP) enrollment. Transitions come from [TwoFactorPolicy]; this owns the current
 * [TwoFactorStep] and the I/O, and keeps every emission within one signed-in account by
 * capturing it at the start and re-checking after every suspend.
 */
@HiltViewModel
class TwoFactorSetupViewModel @Inject constructor(
    private val auth: SupabaseAuth,
    private val api: QuanemexCloudAPI,
) : ViewModel() {

    private val _step = MutableStateFlow<TwoFactorStep>(TwoFactorStep.Intro)
    val step: StateFlow<TwoFactorStep> = _step.asStateFlow()

    /** Increments each time the code is wrong so the screen clears its input. */
    private val _clearTick = MutableStateFlow(0)
    val clearTick: StateFlow<Int> = _clearTick.asStateFlow()

    private var account: String? = null

    /** Whether `uid` is still the signed-in account, so a suspended call can act on it safely. */
    private fun current(uid: String?): Boolean = uid != null && uid == auth.getCurrentUserId()

    private fun apply(e: TwoFactorEvent) {
        _step.value = TwoFactorPolicy.next(_step.value, e)
    }

    /**
     * The account is captured here and not re-read later, so results that land after a sign-out or
     * account switch are dropped. If this was never called, account is null and every async result
     * is discarded.
     */
    fun start() { account = auth.getCurrentUserId(); _step.value = TwoFactorStep.Intro }

    fun begin() {
        val uid = account
        // This is a no-op when the policy leaves the step unchanged, so a repeated tap never
        // starts a second enrollment.
        if (TwoFactorPolicy.next(_step.value, TwoFactorEvent.Begin) == _step.value) return
        apply(TwoFactorEvent.Begin)
        viewModelScope.launch {
            val event = auth.enrollTotp("Android")
                .fold(
                    onSuccess = { TwoFactorEvent.Enrolled(it) },
                    onFailure = { TwoFactorEvent.EnrollFailed(twoFactorError(it)) },
                )
            // The result is dropped if the signed-in account changed while enrollment was in
            // flight.
            if (current(uid)) apply(event)
        }
    }

    fun submit(digits: String) {
        if (!TwoFactorCode.isComplete(digits)) return
        if (_step.value !is TwoFactorStep.Scan && _step.value !is TwoFactorStep.CodeRejected) return
        apply(TwoFactorEvent.Submit)
        // The enrollment is read from the step after Submit. If the policy did not move to
        // Verifying, no code is sent.
        val verifying = (_step.value as? TwoFactorStep.Verifying) ?: return
        val uid = account
        viewModelScope.launch {
            auth.verifyTotp(verifying.enrollment.factorId, digits)
                .onFailure {
                    if (!current(uid)) return@launch
                    // The tick is bumped before Rejected so the screen clears the wrong digits as
                    // the error appears.
                    _clearTick.value = _clearTick.value + 1
                    apply(TwoFactorEvent.Rejected(twoFactorError(it)))
                    return@launch
                }
            if (!current(uid)) return@launch
            fetchCodes(uid)
        }
    }

    /**
     * Fetches the recovery codes once the code is verified. Any failure other than cancellation
     * reads as [TwoFactorEvent.CodesUnavailable], which [retryCodes] can retry.
     */
    private suspend fun fetchCodes(uid: String?) {
        val e = try {
            TwoFactorEvent.Verified(api.mfaRecoveryCodes())
        } catch (c: CancellationException) {
            // Cancellation is rethrown so a cancelled scope is not reported as CodesUnavailable.
            throw c
        } catch (_: Exception) {
            TwoFactorEvent.CodesUnavailable
        }
        if (current(uid)) apply(e)
    }

    fun retryCodes() {
        if (_step.value != TwoFactorStep.RecoveryUnavailable) return
        apply(TwoFactorEvent.RetryCodes)
        val uid = account
        viewModelScope.launch { fetchCodes(uid) }
    }

    fun markSaved(saved: Boolean) = apply(TwoFactorEvent.MarkSaved(saved))

    fun finish() = apply(TwoFactorEvent.Finish)

    fun cancel() {
        // The factor id is read before Cancel, because after the transition the step no longer
        // carries the unverified enrollment.
        val factorId = TwoFactorPolicy.removesUnverifiedFactor(_step.value)
        apply(TwoFactorEvent.Cancel)
        if (factorId != null) {
            viewModelScope.launch { auth.unenrollFactor(factorId) }
        }
    }

    /** Resets to Done when already enrolled, otherwise back to Intro. */
    fun forget() {
        _step.value = if (TwoFactorPolicy.isEnrolled(_step.value)) TwoFactorStep.Done else TwoFactorStep.Intro
    }
}
