package com.belmevo.app.ui.chat

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.AccountIsolationPurge
import com.belmevo.app.data.model.ToolCallInfo
import com.belmevo.app.data.remote.MfaSignInCandidate
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.websocket.UnifiedWSManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    application: Application,
) : AndroidViewModel(application) {

    companion object

    val auth = SupabaseAuth(application)
    private val wsManager = UnifiedWSManager(application)
    private val cloudApi = QuanemexCloudAPI(application)
    private val accountIsolation = AccountIsolationPurge(application)
    private val railPresence = AgentRailPresenceObserver()
    private val railLifecycle = object : LifecycleObserver {}
    private val _activeToolCalls = MutableStateFlow<List<ToolCallInfo>>(emptyList())
    private val _currentAgentId = MutableStateFlow("main")

    /** Guards against re-entrant [logout]: a second call is a no-op while a sign-out
     *  chain is in flight. Cleared when the chain finishes, fails or is cancelled. */
    private val signingOut = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Verify an emailed one-time code and, on success, run the shared sign-in
     *  chain via [afterSignIn]. The new-signup flag comes from
     *  [SupabaseAuth.consumePendingE2EEnroll]. */
    fun verifyEmailOtp(email: String, code: String, onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            // Read before the verify call replaces the session, so afterSignIn receives the
            // account that was signed in before this code, or null.
            val snapshotUserId = auth.currentUserId
            val result = auth.verifyEmailOtp(email, code)
            if (result.isSuccess) {
                val token = result.getOrThrow()
                // Called only after a successful verify, so a rejected code leaves the pending
                // enroll flag untouched.
                val isNewSignup = auth.consumePendingE2EEnroll()
                afterSignIn(snapshotUserId, token, isNewSignup = isNewSignup)
            }
            // Reached on both outcomes; on success it runs only after afterSignIn has returned.
            onResult(result)
        }
    }

    /**
     * Complete an OAuth callback deep link and hand the fresh session to
     * [afterSignIn] — the same handshake [verifyEmailOtp] performs for the email
     * path. A failed exchange is not reported to any caller.
     */
    fun completeOAuth(uri: android.net.Uri) {
        viewModelScope.launch {
            // Captured before the callback exchange for the same reason as in verifyEmailOtp.
            val snapshotUserId = auth.currentUserId
            val result = auth.signInWithOAuthCallback(uri)
            if (result.isSuccess) {
                val token = result.getOrThrow()
                val isNewSignup = auth.consumePendingE2EEnroll()
                afterSignIn(snapshotUserId, token, isNewSignup = isNewSignup)
            }
        }
    }

    /** Complete the in-flight MFA sign-in: verify the code and, on success, run the
     *  post-sign-in step in the background. The verify result is returned as is.
     *
     *  When the pending candidate is [MfaSignInCandidate.installed], the post-sign-in
     *  step only opens the WebSocket; otherwise it runs the full [afterSignIn] chain. */
    suspend fun completeMfaSignIn(code: String): Result<Unit> {
        // Read before completing, so the flag reflects the candidate pending at verification; no
        // candidate counts as not installed.
        val installed = auth.mfaSignIn.value?.installed == true
        val snapshotUserId = auth.currentUserId
        val result = auth.completeMfaSignIn(code)
        if (result.isSuccess) {
            // Launched without awaiting, so the caller gets the verify result before the
            // post-sign-in step finishes.
            viewModelScope.launch { afterMfaSignIn(installed, snapshotUserId) }
        }
        return result
    }

    /** Adopt a sign-in performed by the recovery flow so the post-sign-in step
     *  still runs and the WebSocket opens. */
    fun adoptRecoverySignIn(candidate: MfaSignInCandidate) {
        // Captured before adoption replaces the current user.
        val snapshotUserId = auth.currentUserId
        if (auth.adoptMfaSignInAfterRecovery(candidate)) {
            viewModelScope.launch { afterMfaSignIn(candidate.installed, snapshotUserId) }
        }
    }

    private suspend fun afterMfaSignIn(wasInstalled: Boolean, previousUserId: String?) {
        // Without an access token neither the socket nor the sign-in chain runs.
        val token = auth.accessToken ?: return
        if (wasInstalled) {
            wsManager.connect(token)
        } else {
            afterSignIn(
                previousUserId = previousUserId,
                token = token,
                isNewSignup = auth.consumePendingE2EEnroll(),
            )
        }
    }

    /**
     * Sign out of this device. Resets the cloud catch-up, the WebSocket state and
     * the in-memory reply / tool-call / agent state, then vacates this account's
     * isolated local data and calls [SupabaseAuth.signOutThisDevice].
     */
    fun logout() {
        // Atomic double-tap guard — see [signingOut].
        if (!signingOut.compareAndSet(false, true)) return
        // These resets run synchronously, so in-memory state is cleared before the asynchronous
        // vacate and sign-out begin.
        resetCloudCatchUp()
        // Drop the unified socket and clear its per-account queue and cache.
        wsManager.resetForSignOut()
        wsManager.clearMessageQueue()
        wsManager.clearActivatedModesCache()
        // Drop any reply-waiting state from the outgoing account.
        clearReplyWaiting()
        _activeToolCalls.value = emptyList()
        // Restores the same default agent the view model starts with.
        _currentAgentId.value = "main"

        viewModelScope.launch {
            // Vacate the isolation envelope first, then sign out.
            try {
                // If vacate throws, signOutThisDevice is skipped, but the guard is still released.
                accountIsolation.vacate()
                auth.signOutThisDevice()
            } finally {
                // Release the guard whether sign-out completed, was cancelled or threw,
                // so [logout] never stays blocked.
                signingOut.set(false)
            }
        }
    }

    /**
     * Submit a support appeal via [QuanemexCloudAPI.submitAppeal]. On success the
     * first value of the returned pair is passed on; any exception is passed on as
     * a failure.
     */
    fun submitAppeal(onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            val result = try {
                // Only the first component of the returned pair is used.
                val (message) = cloudApi.submitAppeal()
                Result.success(message)
            } catch (e: Exception) {
                Result.failure(e)
            }
            onResult(result)
        }
    }

    /** Clean up on ViewModel destruction: detach the rail lifecycle observer, clear
     *  the rail selection and close the unified WS manager. */
    override fun onCleared() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(railLifecycle)
        railPresence.select(null)
        super.onCleared()
        wsManager.destroy()
    }

}
