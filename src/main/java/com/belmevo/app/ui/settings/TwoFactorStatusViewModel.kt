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
 * Reads whether authenticator two-factor is already On, so Settings shows the real end state the enroll
 * flow reaches. Re-reads on every [reload], not just once, so a factor enrolled on the server since the
 * last read is reflected.
 */
@HiltViewModel
class TwoFactorStatusViewModel @Inject constructor(
    private val auth: SupabaseAuth,
    private val api: QuanemexCloudAPI,
) : ViewModel() {

    private val _load = MutableStateFlow<TwoFactorLoad>(TwoFactorLoad.Loading)
    val load: StateFlow<TwoFactorLoad> = _load.asStateFlow()

    /** The account [load] describes. A different signed-in account must clear it first so the previous
     *  owner's status never renders once we know the refresh applies to the new user. */
    private var account: String? = null

    /** Bumped per [reload]. A response can finish after a sign-out/in or another reload; only the newest
     *  read for the still-current account may write its result. */
    private var generation = 0

    /** Re-reads the status without blocking. */
    fun reload() {
        val current = auth.currentUserId
        // The same account keeps its last result on screen while the re-read runs; only an account
        // change resets to Loading.
        if (current != account) {
            account = current
            _load.value = TwoFactorLoad.Loading
        }
        // Signed out: no request is made, and any read still in flight is dropped by the account
        // check below.
        if (current == null) return
        // Taken before launching, so any later reload makes this read stale.
        val ticket = ++generation
        viewModelScope.launch {
            val next = try {
                // A null status reads as Unsupported, not Off.
                api.mfaStatus()?.let {
                    if (it.enrolled) TwoFactorLoad.On(name = it.factors.firstOrNull()?.friendlyName)
                    else TwoFactorLoad.Off
                } ?: TwoFactorLoad.Unsupported
            } catch (e: CancellationException) {
                // Rethrow so cancelling viewModelScope ends the read instead of being shown as
                // Failed.
                throw e
            } catch (e: Exception) {
                TwoFactorLoad.Failed
            }
            // Drop a stale read that completed out of order, and one begun for an account that has since
            // gone away or changed, so a late response can never repaint another user's status.
            if (ticket == generation && current == account && current == auth.currentUserId) _load.value = next
        }
    }
}
