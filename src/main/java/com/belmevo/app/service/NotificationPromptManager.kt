package com.belmevo.app.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.harness.HarnessCanaryEntryImpl
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Coordinates the notification permission prompt lifecycle and FCM token registration.
 *
 * This manager tracks whether the prompt has been shown and provides a check
 * for whether the app currently has notification permission.
 */
@Singleton
class NotificationPromptManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val preferencesManager: PreferencesManager,
    private val api: QuanemexCloudAPI,
    private val auth: SupabaseAuth,
    private val accounts: AccountSubscriptionStore,
    private val firebaseConfiguration: FirebaseConfiguration
) {
    private val registrationMutex = Mutex()

    @Volatile
    private var deregisteredOwner: SubscriptionAccount? = null

    /**
     * SupervisorJob keeps one failed token job from cancelling the scope and later tokenChanged
     * launches.
     */
    private val tokenScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Stores a new FCM token locally and registers it with the backend,
     * but only if a cloud user is currently signed in.
     */
    fun tokenChanged(token: String) {
        // Checked before launching, so a blocked configuration never stores the token locally
        // either.
        if (!pushRegistrationAllowed("tokenChanged")) return
        tokenScope.launch {
            try {
                // Always update the locally stored token
                preferencesManager.setFcmToken(token)
                // Only register with backend if there are active cloud credentials
                registerTokenIfNeeded()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the broad Exception catch below cannot swallow scope
                // cancellation.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "tokenChanged: failed (${e.javaClass.simpleName})")
            }
        }
    }

    private fun pushRegistrationAllowed(caller: String): Boolean {
        // A null message means registration is allowed; any non-null message is logged and blocks
        // it.
        return FirebaseConfigurationGate.registrationBlockedMessage(
            firebaseConfiguration.status,
            caller
        )?.also { log ->
            Log.w(TAG, log)
        } == null
    }

    /**
     * Whether the app currently has permission to show notifications.
     */
    val isPermissionGranted: Boolean
        get() {
            val notificationManager = NotificationManagerCompat.from(context)
            val appNotificationsEnabled = notificationManager.areNotificationsEnabled()
            if (!appNotificationsEnabled) return false
            // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, the
            // app-level switch alone decides.
            val postNotificationsGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            } else {
                true
            }
            return postNotificationsGranted
        }

    /**
     * Whether the permission prompt should be shown: only when permission is
     * missing and the prompt has not been shown before (persisted state).
     */
    suspend fun shouldPrompt(): Boolean {
        val alreadyGranted = isPermissionGranted
        if (alreadyGranted) return false
        val prompted = preferencesManager.notificationPrompted.first()
        return prompted != true
    }

    /**
     * Mark that the permission prompt has been shown.
     */
    suspend fun markPrompted() {
        preferencesManager.setNotificationPrompted(true)
        Log.d(TAG, "markPrompted: recorded")
    }

    /**
     * Re-checks whether the user has granted permission and registers the FCM
     * token with the backend if cloud credentials are available.
     */
    suspend fun registerTokenIfNeeded() {
        // Shares a lock with unregisterCurrentAccount, so an unregister waits until an in-flight
        // registration finishes instead of interleaving with it.
        registrationMutex.withLock {
            val account = accounts.state.value.account
            // An account that was explicitly unregistered stays blocked until a different account
            // is active.
            if (account.userId == null || account == deregisteredOwner) return
            if (!isPermissionGranted) return
            if (!pushRegistrationAllowed("registerTokenIfNeeded")) return
        try {
            // Waits at most 15 seconds; on timeout it returns without storing or registering
            // anything.
            val token = withTimeoutOrNull(15_000) {
                // The isActive checks skip resuming a continuation already cancelled by the
                // timeout.
                suspendCancellableCoroutine<String> { continuation ->
                    FirebaseMessaging.getInstance().token
                        .addOnSuccessListener { token ->
                            if (continuation.isActive) continuation.resume(token)
                        }
                        .addOnFailureListener { e ->
                            if (continuation.isActive) continuation.resumeWithException(e)
                        }
                }
            } ?: return
            // The token fetch can suspend for up to 15 seconds, so a switched account means this
            // token must not be stored or registered for the old one.
            if (accounts.state.value.account != account) return
            preferencesManager.setFcmToken(token)

            // Register with backend
            api.registerPushToken(token, "android", account)
                // Reconcile locally stored push notifications with the backend's push events.
                val events = api.pushEvents(account = account)
                    .optJSONArray("events")
                // pushEvents suspends, so the account is checked again before cleaning its stored
                // notifications.
                if (accounts.state.value.account == account) {
                    PushNotificationStore.clean(context, account.userId, events)
                }
            // Register canary push token while the account is unchanged
            if (accounts.state.value.account == account) {
                HarnessCanaryEntryImpl.registerPush(auth, token)
            }

            Log.d(TAG, "registerTokenIfNeeded: token registered")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "registerTokenIfNeeded: failed (${e.javaClass.simpleName})")
        }
        }
    }

    /**
     * Unregisters the current account's push token from the backend and blocks
     * further token registration for that account.
     */
    suspend fun unregisterCurrentAccount() {
        registrationMutex.withLock {
            val account = accounts.state.value.account
            if (account.userId == null) return
            // Set before the token lookup, so registration stays blocked even when no token was
            // ever stored.
            deregisteredOwner = account
            val token = preferencesManager.fcmToken.first() ?: return
        try {
            api.unregisterPushToken(token, account)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            Log.w(TAG, "unregisterCurrentAccount: failed (${e.javaClass.simpleName})")
        }
        }
    }

    companion object {
        private const val TAG = "NotifPromptManager"
    }
}
