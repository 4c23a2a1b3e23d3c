package com.belmevo.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.local.AccountIsolationPurge
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.local.BelmeVoDatabase
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.websocket.UnifiedWSManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    val auth = SupabaseAuth(application)
    private val wsManager = UnifiedWSManager.getInstance(application)
    internal val chatMessageDao: ChatMessageDao = BelmeVoDatabase.getDatabase(application).chatMessageDao()
    internal val subscriptions = SubscriptionRepository.getInstance(application)
    private val e2eCoordinator = E2EAccountCoordinator.getInstance(application)
    private val accountIsolation = AccountIsolationPurge(application)
    private val connectionMode: StateFlow<String> = ChannelRouter.getInstance(application).mode
    internal val waitingSendIds = ObservedIdSet()
    internal val uploadingSends: MutableMap<String, Job> = ConcurrentHashMap()
    /** Ids whose DB deletion is in flight. */
    private val deletingSends: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Delete a failed message when the send policy allows it, then restore its draft for the same account. */
    fun deleteFailedMessage(messageId: String) {
        // Captured at tap time, so a later account switch skips the draft restore below.
        val account = subscriptions.state.value.account
        val mode = connectionMode.value
        viewModelScope.launch {
            // Falls back to the in-memory list for a message with no stored row.
            val row = chatMessageDao.getMessageById(mode, messageId)
                ?: messages.value.firstOrNull { it.messageId == messageId }
            val observed = waitingSendIds.contains(messageId)
            // With no row found, the policy check is skipped and deletion goes ahead.
            if (row != null && !QuanemexSendPolicy.allowsDelete(row.sendStatus, observed || row.neverLeftPhone)) {
                return@launch
            }
            // The finally block clears this mark on every exit, including the early return and
            // cancellation.
            deletingSends += messageId
            try {
                // Any upload still running is cancelled before its row is deleted.
                uploadingSends.remove(messageId)?.cancel()
                waitingSendIds.remove(messageId)
                // A row still in `sending` that is not observed is removed only while it
                // never left the phone; any other row is deleted outright.
                if (row?.sendStatus != "sending" ||
                    observed
                ) {
                    chatMessageDao.deleteById(messageId)
                } else if (chatMessageDao.deleteNeverLeft(messageId) == 0) {
                    // Nothing was deleted, so the send is still in progress: leave it and
                    // its draft alone.
                    return@launch
                }
            } finally {
                deletingSends -= messageId
            }

            // Restore the draft of this failed bubble only if the account is unchanged.
            if (account != subscriptions.state.value.account) return@launch
            // A draft is restored only when the message itself was found.
            val failed = row ?: return@launch
            restoreComposerDraft(failed, account)
        }
    }

    /**
     * Login; after a successful sign-in, resets state if the account changed and
     * connects the WebSocket with the new token.
     */
    fun login(email: String, password: String, onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            // Read before sign-in, so afterSignIn can tell whether the signed-in account changed.
            val previousUserId = auth.getCurrentUserId()
            val result = auth.signInWithEmail(email, password)
            if (result.isSuccess) {
                // Passes on any marker left by signUp while email confirmation was pending, so
                // enrollment happens on this first sign-in.
                val isNewSignup = auth.consumePendingE2EEnroll()
                afterSignIn(previousUserId, result.getOrThrow(), isNewSignup)
            }
            // Called on failure as well, and on success only after the WebSocket connect has been
            // started.
            onResult(result)
        }
    }

    /**
     * Full cleanup plus new-account activation after a successful sign-in.
     * Only a change of account disconnects WS and clears account state;
     * the same account signing in again keeps its WS connection.
     */
    private suspend fun afterSignIn(previousUserId: String?, token: String, isNewSignup: Boolean) {
        // With no previous user there is no earlier account state to clear.
        if (previousUserId != null && previousUserId != auth.getCurrentUserId()) {
            wsManager.disconnect()
            wsManager.clearMessageQueue()
            wsManager.clearActivatedModesCache()
            clearReplyWaiting()
            accountIsolation.vacate(false)
        }
        // E2E state is resolved before connect, so the socket opens with it in place.
        resolveE2EForCurrentUser(isNewSignup)
        wsManager.connect(token)
    }

    /**
     * Sign up with email. If email confirmation is still pending, E2E enrollment is
     * only marked for later; otherwise the new account is activated right away.
     */
    fun signUp(email: String, password: String, onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            val previousUserId = auth.getCurrentUserId()
            val result = auth.signUpWithEmail(email, password)
            if (result.isSuccess) {
                // The "check_email" result means no session exists yet.
                val confirmPending = result.getOrNull() == "check_email"
                if (confirmPending) {
                    // Still awaiting the email link: leave a marker so enrollment
                    // happens at the first activation.
                    auth.markPendingE2EEnroll()
                } else {
                    // Token already returned: enroll before connect.
                    afterSignIn(previousUserId, result.getOrThrow(), isNewSignup = true)
                }
            }
            onResult(result)
        }
    }

    /** After sign-in or session restore, create or reactivate the account-local E2E state. */
    private suspend fun resolveE2EForCurrentUser(isNewSignup: Boolean) {
        e2eCoordinator.activate(isNewSignup)
    }

    fun sendEmailOtp(email: String, signup: Boolean = false, onResult: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            onResult(auth.sendEmailOtp(email, signup))
        }
    }
}
