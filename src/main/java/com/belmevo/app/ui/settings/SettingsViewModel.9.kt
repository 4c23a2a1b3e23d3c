package com.belmevo.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.ControlDevicePreference
import com.belmevo.app.data.model.DeviceInfo
import com.belmevo.app.data.model.LoginDevice
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.util.L10n
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel : ViewModel() {
    val auth = SupabaseAuth.getInstance()
    val api = QuanemexCloudAPI.getInstance()
    /**
     * Lazily starts collecting on the first subscriber and keeps collecting for the life of
     * viewModelScope; until the first emission the list is empty.
     */
    val devices: StateFlow<List<DeviceInfo>> = Device.getAll().stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // Login devices shown in the sheet; only non-revoked rows are kept.
    val _loginDevices = MutableStateFlow<List<LoginDevice>>(emptyList())
    // Error message set when revoking or reloading login devices failed.
    val _loginDevicesError = MutableStateFlow<String?>(null)
    // Control-device preference, fetched alongside the login devices list.
    val _controlDevicePreference = MutableStateFlow<ControlDevicePreference?>(null)

    // Device ids with a revoke in flight; a repeated revoke for one of them is ignored.
    private val _revokeInProgress = MutableStateFlow<Set<String>>(emptySet())

    // Status of the password form.
    private val _passwordForm = MutableStateFlow<PasswordFormStatus>(PasswordFormStatus.Idle)
    val passwordForm: StateFlow<PasswordFormStatus> = _passwordForm

    // Has-password capability for the signed-in uid.
    private val _passwordCapability = MutableStateFlow(PasswordCapability.UNKNOWN)
    val passwordCapability: StateFlow<PasswordCapability> = _passwordCapability
    // The uid the cached value was loaded for — a differing current uid resets to UNKNOWN.
    private var capabilityUid: String? = null

    // Revokes a login device. Revoking this device signs out; otherwise the list and the
    // preference are reloaded. A failure sets the error message and leaves the list unchanged.
    fun revokeLoginDevice(deviceId: String, isThisDevice: Boolean, onSelfRevoked: (() -> Unit)?) {
        // Dedup: a second revoke while one is in flight for this device is a no-op.
        if (_revokeInProgress.value.contains(deviceId)) return
        viewModelScope.launch {
            _revokeInProgress.value = _revokeInProgress.value + deviceId
            try {
                api.revokeLoginDevice(deviceId)
                // Revoking this device signs it out; the list is not reloaded.
                if (isThisDevice) {
                    // Sign-out finishes before the callback runs, so the callback already sees the
                    // signed-out state.
                    logout()
                    onSelfRevoked?.invoke()
                    return@launch
                }
                val response = api.getLoginDevices()
                _loginDevices.value = response.devices.filter { it.revokedAt == null }
                // Refresh the preference from the same response.
                _controlDevicePreference.value = response.preference
            } catch (e: Exception) {
                // Revoke or reload failed: the list stays unchanged.
                _loginDevicesError.value = L10n.loginDevicesLoadFailed
            } finally {
                // Runs on success, on failure and on the self-revoke early return, so the same id
                // can always be revoked again afterwards.
                _revokeInProgress.value = _revokeInProgress.value - deviceId
            }
        }
    }

    /**
     * Fetches the signed-in user and derives the has-password capability from it. A failed
     * fetch leaves the stored [PasswordCapability] unchanged. A differing current uid resets
     * the value to UNKNOWN before the fetch.
     */
    fun loadPasswordCapability() {
        val uid = auth.getCurrentUserId() ?: return
        // The reset runs before the fetch starts, so while it is pending observers see UNKNOWN
        // rather than the previous user's value.
        if (capabilityUid != uid) {
            capabilityUid = uid
            _passwordCapability.value = PasswordCapability.UNKNOWN
        }
        viewModelScope.launch {
            val payload = auth.fetchUser().getOrNull() ?: return@launch
            // Stale-read guard: store only while the signed-in user is still the one fetched.
            if (auth.getCurrentUserId() == uid) {
                _passwordCapability.value = PasswordFormPolicy.capability(payload)
            }
        }
    }

    // Dismiss the success/error notice — back to a fresh form.
    fun resetPasswordForm() {
        // Ignored while a submission is in flight, so the form stays locked against a second
        // submit until that outcome arrives.
        if (_passwordForm.value is PasswordFormStatus.Submitting) return
        _passwordForm.value = PasswordFormStatus.Idle
    }

    /**
     * Three-step change: (1) verify the current password; (2) change the password;
     * (3) sign in again with the new password. A failed step 3 is not a form error: the
     * password has already changed, so the user is signed out with a notice instead.
     *
     * Steps 3 onward run only while the signed-in uid is still the one the submission
     * started with.
     */
    fun changePassword(currentPassword: String, newPassword: String) {
        if (_passwordForm.value is PasswordFormStatus.Submitting) return
        val email = auth.getUserEmail()
        // Email and uid are read once here; the steps below compare against this uid, not a value
        // read later.
        val uid = auth.getCurrentUserId()
        // A missing email or uid fails at once, without entering Submitting or making any request.
        if (email.isNullOrEmpty() || uid == null) {
            _passwordForm.value = PasswordFormStatus.Failed(L10n.changePasswordFailed)
            return
        }
        // Submitting is set before the coroutine starts, so a second call made right away already
        // hits the guard above.
        _passwordForm.value = PasswordFormStatus.Submitting
        viewModelScope.launch {
            // Step 1: verify the current password. A failure never reaches the change request.
            auth.verifyPassword(email, currentPassword).onFailure {
                _passwordForm.value = PasswordFormStatus.Failed(
                    PasswordFormPolicy.verifyFailureMessage(it)
                )
                return@launch
            }
            // Step 2: change the password.
            try {
                api.changePassword(newPassword)
            } catch (e: Exception) {
                _passwordForm.value = PasswordFormStatus.Failed(
                    PasswordFormPolicy.requestFailureMessage(e)
                )
                return@launch
            }
            // Drop the follow-through if the signed-in user changed meanwhile.
            if (auth.getCurrentUserId() != uid) return@launch
            // Step 3: sign in again with the new password.
            val reSignIn = auth.signInWithEmail(email, newPassword)
            if (reSignIn.isSuccess) {
                // HAS_PASSWORD is set only when the new password has also signed in successfully.
                _passwordCapability.value = PasswordCapability.HAS_PASSWORD
                _passwordForm.value = PasswordFormStatus.Done(L10n.changePasswordSuccess)
            } else {
                // Sign-in failed: sign out and ask the user to sign in again.
                _passwordForm.value = PasswordFormStatus.Done(L10n.passwordChangedSignInAgain)
                signOutWithNotice(L10n.passwordChangedSignInAgain)
            }
        }
    }

    /**
     * Sets a login password via [SupabaseAuth.setAppPassword]. Further calls are dropped while
     * a submission is in flight, and the outcome is applied only while the uid the submission
     * started with is still signed in.
     */
    fun setLoginPassword(newPassword: String) {
        if (_passwordForm.value is PasswordFormStatus.Submitting) return
        // With nobody signed in the call returns at once and the form state is unchanged.
        val uid = auth.getCurrentUserId() ?: return
        _passwordForm.value = PasswordFormStatus.Submitting
        viewModelScope.launch {
            val result = auth.setAppPassword(newPassword)
            // Stale-read guard: only a still-current uid receives the outcome.
            if (auth.getCurrentUserId() != uid) return@launch
            // A success result becomes Done(null), which carries no message; a failure maps its
            // exception to a message.
            _passwordForm.value = result.exceptionOrNull()?.let {
                PasswordFormStatus.Failed(PasswordFormPolicy.setFailureMessage(it))
            } ?: run {
                // Password set: the prompt is no longer needed.
                auth.dismissPasswordPrompt()
                _passwordCapability.value = PasswordCapability.HAS_PASSWORD
                PasswordFormStatus.Done(null)
            }
        }
    }

}
