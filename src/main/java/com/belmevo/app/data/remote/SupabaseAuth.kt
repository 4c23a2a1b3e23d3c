/*
 * Holds one signed-in session in a StateFlow that is restored from SharedPreferences at
 * construction. Every change to it goes through install or clearSession, and both end in publish,
 * so the session, the user-id and logged-in flows and the subscription store's account move
 * together. Password, email-code and OAuth sign-ins pass their answer to establish, which either
 * installs it or parks it in mfaSignIn and throws MfaSignInRequiredException until
 * completeMfaSignIn or adoptMfaSignInAfterRecovery installs it. getValidToken refreshes under a
 * mutex and writes new tokens only while the same account and refresh token still hold the stored
 * slot. All HTTP goes through call.
 */
package com.belmevo.app.data.remote

import android.content.Context
import android.net.Uri
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.login.SetPasswordPolicy
import com.belmevo.app.ui.settings.TwoFactorEnrollment
import com.belmevo.app.ui.settings.TwoFactorError
import com.belmevo.app.ui.settings.TwoFactorPolicy
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The account session of this device, against the GoTrue-style auth host
 * (`https://auth.service.example/auth/v1/...`): password, email-code and PKCE OAuth sign-in, the
 * TOTP second factor, token refresh, the remembered accounts and sign-out. Every installed or
 * cleared session is handed to [AccountSubscriptionStore.activate], which owns the request account.
 */
class SupabaseAuth(
    context: Context,
    private val subscriptions: AccountSubscriptionStore,
) {
    /**
     * expiresAt is in epoch milliseconds; sessionOf converts the server's seconds before building
     * one.
     */
    data class Session(
        val userId: String,
        val email: String,
        val accessToken: String,
        val refreshToken: String,
        val expiresAt: Long,
    )

    private companion object {
        /**
         * Every endpoint path below is appended to this base.
         */
        const val AUTH_URL = "https://auth.service.example/auth/v1"
        // A token this close to its expiry is refreshed before it is handed out.
        const val REFRESH_MARGIN_MS = 60_000L
        /**
         * The content type sent with every JSON request body.
         */
        val JSON = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * The plain keys that restore reads and clearSession removes, along with the per-account
     * prompt flag and the pending enrollment flag.
     */
    private val sp = context.getSharedPreferences("supabase_auth", Context.MODE_PRIVATE)
    /**
     * Wraps the same preferences file and keeps the remembered accounts that storedAccounts,
     * switchTo and the guarded refresh write use.
     */
    private val keyed = AccountKeyedStore(SharedPrefsAccountPrefs(sp))
    /**
     * Twenty-second connect and read limits; serverOverride adds the interceptor that can redirect
     * these requests to another host.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .serverOverride()
        .build()
    /**
     * SupervisorJob keeps one failing background job, such as a sign-out or a challenge lookup,
     * from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises refreshes so that concurrent callers with an expiring token send one refresh
     * request, not several.
     */
    private val refreshLock = Mutex()

    /**
     * restore runs during construction, and this field must come before the two flows below, which
     * read its value.
     */
    private val _session = MutableStateFlow(restore())
    val session: StateFlow<Session?> = _session.asStateFlow()
    private val _currentUserIdFlow = MutableStateFlow(_session.value?.userId)
    val currentUserIdFlow: StateFlow<String?> = _currentUserIdFlow.asStateFlow()
    private val _isLoggedInFlow = MutableStateFlow(_session.value != null)
    /**
     * The JVM name keeps this getter from clashing with the isLoggedInFlow() function below, which
     * has the same signature.
     */
    @get:JvmName("loggedInFlow")
    val isLoggedInFlow: StateFlow<Boolean> = _isLoggedInFlow.asStateFlow()
    fun isLoggedInFlow(): StateFlow<Boolean> = isLoggedInFlow

    /** Bumped each time a session is installed (sign-in or account switch). */
    private val _sessionInstalls = MutableStateFlow(0L)
    /**
     * verifyTotp installs without counting, so upgrading the same account's session does not bump
     * this.
     */
    val sessionInstalls: StateFlow<Long> = _sessionInstalls.asStateFlow()

    /** A password or code sign-in parked until its TOTP code is given. */
    private val _mfaSignIn = MutableStateFlow<MfaSignInCandidate?>(null)
    val mfaSignIn: StateFlow<MfaSignInCandidate?> = _mfaSignIn.asStateFlow()

    private val _signOutNotice = MutableStateFlow<String?>(null)
    val signOutNotice: StateFlow<String?> = _signOutNotice.asStateFlow()

    /**
     * Set by beginOAuth and cleared by cancelOAuth; null means no OAuth sign-in is waiting for its
     * callback.
     */
    private var oauthVerifier: String? = null
    private var oauthIssuedAt = 0L
    private val _oauthPending = MutableStateFlow(false)
    val oauthPending: StateFlow<Boolean> = _oauthPending.asStateFlow()
    private val _oauthExchanging = MutableStateFlow(false)
    val oauthExchanging: StateFlow<Boolean> = _oauthExchanging.asStateFlow()
    private val _oauthError = MutableStateFlow<String?>(null)
    val oauthError: StateFlow<String?> = _oauthError.asStateFlow()

    /**
     * Runs after the field initialisers, so the subscription store starts on the restored account,
     * or on none.
     */
    init {
        subscriptions.activate(_session.value?.userId)
    }

    /**
     * Renamed on the JVM for the same clash as the other getters, here with getCurrentUserId().
     */
    @get:JvmName("currentUserIdValue")
    val currentUserId: String? get() = _session.value?.userId
    fun getCurrentUserId(): String? = currentUserId

    @get:JvmName("userEmailValue")
    val userEmail: String? get() = _session.value?.email
    fun getUserEmail(): String? = userEmail

    @get:JvmName("loggedIn")
    val isLoggedIn: Boolean get() = _session.value != null
    fun isLoggedIn(): Boolean = isLoggedIn

    /**
     * May be expired; callers that send requests use getValidToken.
     */
    val accessToken: String? get() = _session.value?.accessToken

    /** The account every authenticated request is made for. */
    @get:JvmName("requestAccountValue")
    val requestAccount: SubscriptionAccount get() = subscriptions.state.value.account
    fun getRequestAccount(): SubscriptionAccount = requestAccount

    // ---- tokens ----

    suspend fun getValidToken(): Result<String> = runCatching {
        val current = _session.value ?: throw IllegalStateException("not_signed_in")
        // The token is returned as is only when more than REFRESH_MARGIN_MS remains. With expiry
        // 90 seconds away, 90,000 − 60,000 > 0 and it is returned; with 30 seconds left, it is
        // refreshed.
        if (current.expiresAt - REFRESH_MARGIN_MS > System.currentTimeMillis()) return@runCatching current.accessToken
        refreshLock.withLock {
            // Another caller may have refreshed while this one waited.
            val latest = _session.value ?: throw IllegalStateException("not_signed_in")
            // The account changed while this caller waited, so the stale caller is refused rather
            // than handed the other account's token.
            if (latest.userId != current.userId) throw CancellationException("account_changed")
            // A different refresh token means another caller already refreshed, so its new token
            // is used without a second request.
            if (latest.refreshToken != current.refreshToken) return@withLock latest.accessToken
            val fresh = try {
                sessionOf(call("POST", "/token?grant_type=refresh_token", JSONObject().put("refresh_token", latest.refreshToken)))
            } catch (e: Exception) {
                // The session is dropped only when the error counts as a refresh sign-out and the
                // session is still the one being refreshed, so an account switched in meanwhile
                // survives.
                if (SessionEndPolicy.isRefreshSignOut(e) && _session.value == latest) {
                    keyed.removeKeyed(latest.userId)
                    clearSession(notice = null)
                }
                // Rethrown so runCatching turns it into the failed Result.
                throw e
            }
            // Written only while the same account and refresh token still hold the active slot.
            if (!keyed.commitRefresh(latest.userId, latest.refreshToken, fresh.accessToken, fresh.refreshToken, fresh.expiresAt)) {
                // The stored slot changed during the request, so the new tokens are neither stored
                // nor published.
                throw CancellationException("account_changed")
            }
            // userId and email carry over; only the token fields change.
            val renewed = latest.copy(accessToken = fresh.accessToken, refreshToken = fresh.refreshToken, expiresAt = fresh.expiresAt)
            _session.value = renewed
            renewed.accessToken
        }
    }

    /** A valid token, only while [account] is still the request account. */
    suspend fun getValidTokenForAccount(account: SubscriptionAccount): Result<String> {
        // Fails at once when the request account has no user or is no longer the one asked about.
        if (account.userId == null || account != requestAccount) return Result.failure(CancellationException("account_changed"))
        val token = getValidToken()
        // Checked again after the refresh, which may have suspended, so a token is never returned
        // for an account that has since been replaced.
        if (account != requestAccount) return Result.failure(CancellationException("account_changed"))
        return token
    }

    suspend fun getValidAccessToken(): String = getValidToken().getOrThrow()

    suspend fun fetchUser(): Result<JSONObject> = runCatching {
        // A failed token lookup makes this call fail too, and no request is sent.
        call("GET", "/user", null, getValidToken().getOrThrow())
    }

    // ---- sign-in ----

    suspend fun signInWithEmail(email: String, password: String): Result<String> = runCatching {
        // When a second factor is needed, establish throws, so this returns a failure while the
        // candidate waits in mfaSignIn.
        establish(call("POST", "/token?grant_type=password", JSONObject().put("email", email).put("password", password)))
    }

    /** The access token, or "check_email" when the address must be confirmed first. */
    suspend fun signUpWithEmail(email: String, password: String): Result<String> = runCatching {
        val json = call("POST", "/signup", JSONObject().put("email", email).put("password", password))
        // A signup answer without an access token installs nothing and tells the caller to wait
        // for email confirmation.
        if (json.optString("access_token").isBlank()) "check_email" else establish(json)
    }

    suspend fun sendEmailOtp(email: String, signup: Boolean): Result<Unit> = runCatching {
        // create_user lets the code request create the account only when signing up.
        call("POST", "/otp", JSONObject().put("email", email).put("create_user", signup))
        Unit
    }

    suspend fun verifyEmailOtp(email: String, code: String): Result<String> = runCatching {
        establish(call("POST", "/verify", JSONObject().put("type", "email").put("email", email).put("token", code)))
    }

    /** Checks the password of [email] without touching the installed session. */
    suspend fun verifyPassword(email: String, password: String): Result<Unit> = runCatching {
        // The answer is discarded, so neither the session nor mfaSignIn changes.
        call("POST", "/token?grant_type=password", JSONObject().put("email", email).put("password", password))
        Unit
    }

    suspend fun setAppPassword(password: String): Result<Unit> = runCatching {
        // has_app_password is sent in the user data together with the new password.
        val body = JSONObject().put("password", password).put("data", JSONObject().put("has_app_password", true))
        call("PUT", "/user", body, getValidToken().getOrThrow())
        Unit
    }

    fun dismissPasswordPrompt() {
        // The flag is keyed by user id, so each remembered account has its own dismissal; with no
        // one signed in, nothing is written.
        val uid = currentUserId ?: return
        sp.edit().putBoolean("password_prompt_dismissed_$uid", true).apply()
    }

    /** Whether this account should be asked to set an app password (see [SetPasswordPolicy]). */
    suspend fun needsPasswordPrompt(): Boolean {
        val uid = currentUserId ?: return false
        val user = fetchUser().getOrNull() ?: return false
        // Compared with uid again after the network call, so an account switch during it answers
        // false.
        return currentUserId == uid &&
            SetPasswordPolicy.needsPrompt(user, sp.getBoolean("password_prompt_dismissed_$uid", false))
    }

    fun markPendingE2EEnroll() {
        sp.edit().putBoolean("pending_e2e_enroll", true).apply()
    }

    fun consumePendingE2EEnroll(): Boolean {
        // A one-shot flag: reading it true also removes it, so a second call returns false.
        val pending = sp.getBoolean("pending_e2e_enroll", false)
        if (pending) sp.edit().remove("pending_e2e_enroll").apply()
        return pending
    }

    // ---- OAuth (PKCE through the website) ----

    fun beginOAuth(provider: String): Result<String> = runCatching {
        // If making the verifier or URL throws, nothing is stored and the pending flag stays as it
        // was.
        val verifier = NativeOAuthPolicy.newVerifier()
        val url = NativeOAuthPolicy.websiteURL(provider, verifier)
        oauthVerifier = verifier
        oauthIssuedAt = System.currentTimeMillis()
        _oauthError.value = null
        _oauthPending.value = true
        url
    }

    fun cancelOAuth() {
        oauthVerifier = null
        // oauthError is left as it was, so an expiry message stays visible after the cancel.
        _oauthPending.value = false
    }

    fun expireOAuthIfNeeded() {
        // Does nothing while no flow is pending or while an exchange is running, so a callback
        // being redeemed is not expired under it.
        if (!_oauthPending.value || _oauthExchanging.value) return
        if (System.currentTimeMillis() - oauthIssuedAt >= NativeOAuthPolicy.lifetimeMs) {
            cancelOAuth()
            _oauthError.value = "Sign-in expired. Please try again."
        }
    }

    suspend fun signInWithOAuthCallback(uri: Uri): Result<String> {
        // Without a verifier, it fails before any flag or request.
        val verifier = oauthVerifier ?: return Result.failure(IllegalStateException("No sign-in in progress"))
        _oauthExchanging.value = true
        val result = runCatching {
            // NativeOAuthPolicy takes the code from the callback URI, given the issue time and the
            // current time; if it throws, the exchange is never sent.
            val code = NativeOAuthPolicy.code(uri.toString(), oauthIssuedAt, System.currentTimeMillis())
            establish(call("POST", "/token?grant_type=pkce", JSONObject().put("auth_code", code).put("code_verifier", verifier)))
        }
        // Runs on success and failure alike, so each verifier is redeemed at most once.
        cancelOAuth()
        _oauthExchanging.value = false
        // A sign-in parked for its second factor is not shown as an OAuth error.
        result.exceptionOrNull()?.takeIf { it !is MfaSignInRequiredException }?.let { _oauthError.value = it.message }
        return result
    }

    // ---- second factor ----

    suspend fun completeMfaSignIn(code: String): Result<Unit> = runCatching {
        val candidate = _mfaSignIn.value ?: throw IllegalStateException("no_mfa_sign_in")
        // The first verified TOTP factor is challenged; with none, the error is typed as
        // Unsupported.
        val factor = candidate.factors.firstOrNull() ?: throw MfaException(TwoFactorError.Unsupported)
        val json = mfa { challengeAndVerify(factor.id, code, candidate.accessToken) }
        // The candidate was cancelled or replaced during the network calls, so this result is
        // dropped.
        if (_mfaSignIn.value != candidate) throw CancellationException("mfa_sign_in_changed")
        _mfaSignIn.value = null
        install(sessionOf(json))
        Unit
    }

    /** Installs a parked sign-in whose second factor the recovery flow replaced; false if stale. */
    fun adoptMfaSignInAfterRecovery(candidate: MfaSignInCandidate): Boolean {
        if (_mfaSignIn.value != candidate) return false
        _mfaSignIn.value = null
        // The candidate's stored tokens are installed without another request.
        install(Session(candidate.userId, candidate.email, candidate.accessToken, candidate.refreshToken, candidate.expiresAt))
        return true
    }

    fun cancelMfaSignIn() {
        _mfaSignIn.value = null
    }

    /** The cloud asked for the second factor on the installed session: park it as a challenge. */
    fun requireSignInCode() {
        val current = _session.value ?: return
        // Nothing happens when signed out or when a challenge is already parked.
        if (_mfaSignIn.value != null) return
        scope.launch {
            val user = runCatching { call("GET", "/user", null, current.accessToken) }.getOrNull() ?: return@launch
            // The user lookup ran in the background; if the session changed meanwhile, nothing is
            // parked.
            if (_session.value != current) return@launch
            _mfaSignIn.value = MfaSignInCandidate(
                current.userId, current.email, current.accessToken, current.refreshToken, current.expiresAt,
                TwoFactorPolicy.verifiedTotpFactors(user), installed = true,
            )
        }
    }

    suspend fun enrollTotp(friendlyName: String): Result<TwoFactorEnrollment> = runCatching {
        val json = mfa {
            call("POST", "/factors", JSONObject().put("factor_type", "totp").put("friendly_name", friendlyName), getValidToken().getOrThrow())
        }
        // A missing totp object becomes empty, so its optString reads give empty strings.
        val totp = json.optJSONObject("totp") ?: JSONObject()
        TwoFactorEnrollment(
            factorId = json.getString("id"),
            qrSVG = TwoFactorPolicy.qrSvgMarkup(totp.optString("qr_code")).orEmpty(),
            secret = totp.optString("secret"),
            uri = totp.optString("uri"),
        )
    }

    /** Verifies a code for [factorId]; the stronger session that comes back replaces the current one. */
    suspend fun verifyTotp(factorId: String, code: String): Result<Unit> = runCatching {
        val before = _session.value ?: throw IllegalStateException("not_signed_in")
        val json = mfa { challengeAndVerify(factorId, code, getValidToken().getOrThrow()) }
        // Only the account is compared, so a refresh of the same account during verification is
        // still replaced by the stronger session.
        if (_session.value?.userId != before.userId) throw CancellationException("account_changed")
        install(sessionOf(json), counted = false)
    }

    suspend fun unenrollFactor(factorId: String): Result<Unit> = runCatching {
        mfa { call("DELETE", "/factors/${Uri.encode(factorId)}", null, getValidToken().getOrThrow()) }
        Unit
    }

    private suspend fun challengeAndVerify(factorId: String, code: String, bearer: String): JSONObject {
        val path = "/factors/${Uri.encode(factorId)}"
        // The challenge id from the first call is required by the verify call that follows.
        val challenge = call("POST", "$path/challenge", JSONObject(), bearer).getString("id")
        return call("POST", "$path/verify", JSONObject().put("challenge_id", challenge).put("code", code), bearer)
    }

    /** Auth failures of the factor endpoints, typed as [TwoFactorError]. */
    private suspend fun <T> mfa(block: suspend () -> T): T = try {
        block()
    } catch (e: AuthHttpException) {
        throw MfaException(TwoFactorError.classify(e.status, e.errorCode, null, isNetwork = false))
    } catch (e: IOException) {
        throw MfaException(TwoFactorError.classify(null, null, null, isNetwork = true))
    }

    // ---- accounts ----

    fun storedAccounts(): List<StoredAccount> = keyed.storedAccounts()

    suspend fun switchTo(uid: String): Result<Unit> = runCatching {
        // Only a remembered account can be switched to, and its stored refresh token makes the
        // request.
        val stored = keyed.storedAccounts().firstOrNull { it.uid == uid } ?: throw IllegalArgumentException("unknown_account")
        val json = try {
            call("POST", "/token?grant_type=refresh_token", JSONObject().put("refresh_token", stored.refreshToken))
        } catch (e: Exception) {
            // A remembered account whose session ended can no longer be switched to.
            if (SessionEndPolicy.isRefreshSignOut(e)) keyed.removeKeyed(uid)
            throw e
        }
        // install counts this switch in sessionInstalls.
        install(sessionOf(json))
    }

    fun removeAccount(uid: String) {
        keyed.removeKeyed(uid)
    }

    /** Ends this device's session (server first, best effort) and forgets its account. */
    suspend fun signOutThisDevice(notice: String? = null) {
        val current = _session.value
        if (current != null) {
            // The server logout is best effort: its failure is ignored, and local state is cleared
            // anyway.
            runCatching { call("POST", "/logout?scope=local", JSONObject(), current.accessToken) }
            keyed.removeKeyed(current.userId)
        }
        clearSession(notice)
    }

    /** The cloud reported this device session as stale: sign out here. */
    fun onCloudSessionStale() {
        // Launched on the auth scope, so the caller does not wait for the network call.
        scope.launch { signOutThisDevice() }
    }

    // ---- session plumbing ----

    /** Installs the session in [json], or parks it when the account needs its second factor. */
    private fun establish(json: JSONObject): String {
        val fresh = sessionOf(json)
        val user = json.optJSONObject("user")
        // The access token's current level is compared with the level the user's factors call for;
        // when they differ, the session is parked instead of installed.
        if (TwoFactorPolicy.signInNeedsSecondFactor(TwoFactorPolicy.currentLevel(fresh.accessToken), TwoFactorPolicy.nextLevel(user))) {
            _mfaSignIn.value = MfaSignInCandidate(
                fresh.userId, fresh.email, fresh.accessToken, fresh.refreshToken, fresh.expiresAt,
                TwoFactorPolicy.verifiedTotpFactors(user), installed = false,
            )
            throw MfaSignInRequiredException()
        }
        install(fresh)
        return fresh.accessToken
    }

    private fun install(fresh: Session, counted: Boolean = true) {
        // Stored first, then published, so the flows never show a session the store does not yet
        // hold.
        keyed.commitActiveSlot(fresh.userId, fresh.email, fresh.accessToken, fresh.refreshToken, fresh.expiresAt)
        publish(fresh)
        _signOutNotice.value = null
        if (counted) _sessionInstalls.value += 1
    }

    private fun clearSession(notice: String?) {
        // Removes the keys restore reads, so the next start of the process begins signed out.
        sp.edit().remove("access_token").remove("refresh_token").remove("user_id").remove("user_email")
            .remove("token_expires_at").apply()
        // Any parked second-factor sign-in is dropped with the session.
        _mfaSignIn.value = null
        _signOutNotice.value = notice
        publish(null)
    }

    private fun publish(value: Session?) {
        _session.value = value
        // The subscription store follows every published session, including sign-out, through its
        // null id.
        subscriptions.activate(value?.userId)
        _currentUserIdFlow.value = value?.userId
        _isLoggedInFlow.value = value != null
    }

    private fun restore(): Session? {
        // Both user id and refresh token must be present. A missing expiry reads as 0, which makes
        // the first getValidToken refresh at once.
        val uid = sp.getString("user_id", null) ?: return null
        val refresh = sp.getString("refresh_token", null) ?: return null
        return Session(
            userId = uid,
            email = sp.getString("user_email", "").orEmpty(),
            accessToken = sp.getString("access_token", "").orEmpty(),
            refreshToken = refresh,
            expiresAt = sp.getLong("token_expires_at", 0L),
        )
    }

    private fun sessionOf(json: JSONObject): Session {
        val user = json.optJSONObject("user") ?: throw IOException("auth response without user")
        // expires_at is in seconds and is multiplied by 1000. Without it, expires_in is used from
        // now, so the default 3600 gives now + 3,600,000 ms.
        val expiresAt = json.optLong("expires_at", 0L).takeIf { it > 0 }?.let { it * 1000 }
            ?: (System.currentTimeMillis() + json.optLong("expires_in", 3600L) * 1000)
        return Session(
            userId = user.getString("id"),
            email = user.optString("email"),
            accessToken = json.getString("access_token"),
            refreshToken = json.getString("refresh_token"),
            expiresAt = expiresAt,
        )
    }

    private suspend fun call(method: String, path: String, body: JSONObject?, bearer: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(AUTH_URL + path)
                .method(method, body?.toString()?.toRequestBody(JSON))
                .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
                .build()
            // The body is read before the status check, so an error response's text reaches
            // AuthHttpException, and use closes the response either way.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw AuthHttpException.from(response.code, text, "HTTP ${response.code}")
                // An empty success body becomes an empty JSONObject instead of a parse error.
                if (text.isBlank()) JSONObject() else JSONObject(text)
            }
        }
}
