package com.belmevo.app.data.remote

import android.content.Context
import android.content.SharedPreferences
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.media.AgentImageLoadLedger
import com.belmevo.app.data.media.MediaGoneRegistry
import com.belmevo.app.data.media.MediaRenewalCoalescer
import com.belmevo.app.data.media.RenewedMediaUrlCache
import com.belmevo.app.data.model.ControlDevicePreference
import com.belmevo.app.data.subscription.SubscriptionAccount
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Semaphore
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val auth: SupabaseAuth,
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
    private val e2eCodec: E2ECodec,
    val workDevices: AgentWorkDeviceStore,
    private val mediaCache: MediaCacheRepository,
) {
    companion object {
        private const val BASE_URL = "https://api.cloud.example"
        private const val MAX_ENCRYPTED_MEDIA_BYTES = 52428828L
        private const val TAG = "QuanemexCloudAPI"
        private val SIDEBAR_PROJECTION_FIELDS = setOf(
            "pinned", "pinnedPosition", "projectId", "projectRoot", "projectPosition",
            "projectPinned", "recencyAt", "hasUnreadTurn", "activeFlags", "gitBranch", "archived",
        )
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()
        private val TRUSTED_MEDIA_HOSTS = setOf(
            "media.cloud.example", "media.app.example", "media-worker.example", "api.cloud.example",
        )

        /**
         * Host match is exact, so subdomains of the listed hosts are rejected. Locale.ROOT keeps
         * lowercasing independent of the device locale.
         */
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && url.host.lowercase(Locale.ROOT) in TRUSTED_MEDIA_HOSTS
    }

    private val client = OkHttpClient.Builder()
        .eventListenerFactory { PhoneConnectionEvidence.listener() }
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .quanemexOrigin()
        .build()

    /**
     * Same as client but with a 35 s read timeout, for calls that can take longer to answer.
     */
    private val mutationClient = client.newBuilder()
        .readTimeout(35, TimeUnit.SECONDS)
        .build()

    private val agentTranscriptClient = timedClient(timeoutSec = 35)
    private val grokCreateClient = client.newBuilder().readTimeout(45, TimeUnit.SECONDS).build()
    /**
     * callTimeout caps the whole call, including the response body, at 30 s.
     */
    private val playClient = client.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()
    private val agentSessionCache = AgentSessionMemoryCache()
    private val agentSessionPrefs = appContext.getSharedPreferences(
        "belmevo_agent_session_cache",
        0,
    )
    private val homeSessionPrefs = appContext.getSharedPreferences(
        "belmevo_home_session_cards",
        Context.MODE_PRIVATE,
    )
    private val controlDevicePrefs = appContext.getSharedPreferences(
        "belmevo_control_device",
        Context.MODE_PRIVATE,
    )
    private val agentWorkContextPrefs = appContext.getSharedPreferences(
        "agent_work_context",
        Context.MODE_PRIVATE,
    )

    /**
     * Per-user prefix on the stored keys, so one account's device choice is never read under
     * another. Example: user "u1" gives "current_device_id:u1".
     */
    private fun agentSessionCacheNamespace(): String =
        auth.currentUserId ?: "__signed_out__"

    private fun controlDeviceKey(): String =
        "current_device_id:${agentSessionCacheNamespace()}"

    private fun controlDeviceNameKey(deviceId: String): String =
        "name:${agentSessionCacheNamespace()}:$deviceId"

    private val _controlDeviceChanges = MutableStateFlow(0L)
    val controlDeviceChanges: StateFlow<Long> = _controlDeviceChanges.asStateFlow()

    /**
     * SharedPreferences holds listeners weakly, so this one is kept in a field to stay registered.
     * Any key change bumps the counter, and a new value is what makes the StateFlow emit.
     */
    private val controlDeviceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        _controlDeviceChanges.value = _controlDeviceChanges.value + 1
    }

    init {
        controlDevicePrefs.registerOnSharedPreferenceChangeListener(controlDeviceListener)
    }

    private val probeClient = client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Redirects are returned as responses, not followed, so the body never comes from a host other
     * than the one requested.
     */
    private val encryptedMediaClient = client.newBuilder()
        .callTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    private val transcriptMediaFlights = MediaRenewalCoalescer()
    // At most four concurrent transcript media downloads.
    private val transcriptMediaDownloads = Semaphore(4)

    val transcriptImages = AgentImageLoadLedger()
    private val grokSessionSources = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * Default overflow suspends, so tryEmit returns false once four updates are waiting behind a
     * slow collector.
     */
    private val controlPreferenceUpdatesMutable = MutableSharedFlow<Pair<String, ControlDevicePreference>>(extraBufferCapacity = 4)
    val controlPreferenceUpdates: SharedFlow<Pair<String, ControlDevicePreference>> = controlPreferenceUpdatesMutable.asSharedFlow()

    /**
     * tryEmit never fails here, and pending signals collapse to one for a slow collector.
     */
    private val _unbindRestored = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val unbindRestored: SharedFlow<Unit> = _unbindRestored.asSharedFlow()

    private val mediaRenewClient = client.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Unlike the renew and encrypted-media clients, this one follows redirects.
     */
    private val mediaDownloadClient = client.newBuilder().callTimeout(30, TimeUnit.SECONDS).build()
    private val renewedMediaUrls = RenewedMediaUrlCache()
    private val goneMedia = MediaGoneRegistry()
    private val renewalCoalescer = MediaRenewalCoalescer()
    private val dictationPolishClient = timedClient(timeoutSec = 6)


    fun currentUserIdForStorage(): String? = auth.currentUserId
    suspend fun problemFeedbackRequest(
        account: SubscriptionAccount?,
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url("$BASE_URL/problem-feedback")
        val request = if (body != null) builder
            .post(body.toString().toRequestBody(JSON_TYPE))
            .build()
        else builder.get().build()
        val response = authTraced(account = account) { clientBuilder ->
            clientBuilder.newCall(request)
        }
        // A response that authObj can't turn into an object is raised as an IOException.
        authObj(response) ?: throw IOException("Invalid problem feedback response")
    }

    suspend fun mediaStorageRequest(
        account: SubscriptionAccount?,
        path: String?,
        refresh: Boolean = false,
    ): JSONObject = withContext(Dispatchers.IO) {
        // With refresh the request is a POST with an empty JSON object; otherwise it is a GET.
        val request = Request.Builder()
            .url("$BASE_URL$path")
            .apply { (if (refresh) post("{}".toRequestBody(JSON_TYPE)) else get()).build() }
            .build()
        val response = authTraced(account = account) { builder -> builder.newCall(request) }
        authObj(response) ?: throw IOException("Invalid media storage response")
    }

    private suspend fun addAuth(builder: Request.Builder, account: SubscriptionAccount? = null): Request.Builder {
        val requestUserId = auth.currentUserId
        // An AccountRequestOwner in the coroutine context picks the account, given the caller's
        // account and the auth's current request account; without one, the caller's account is
        // used as passed.
        val requestAccount = coroutineContext[AccountRequestOwner]?.resolve(account, auth.requestAccount) ?: account
        checkRequestAccount(requestAccount)
        val token = if (requestAccount == null) auth.getValidToken().getOrThrow()
        else auth.getValidTokenForAccount(requestAccount).getOrThrow()
        builder.addHeader("Authorization", "Bearer $token")
        builder.addHeader("X-Belmevo-Platform", "android")
        builder.addHeader("x-quanemex-kimi", "1")
        builder.addHeader("x-quanemex-opencode", "1")
        builder.addHeader("x-quanemex-antigravity", "1")
        builder.addHeader("x-quanemex-dsh", "1")
        builder.addHeader("x-quanemex-pi", "1")
        builder.addHeader("X-Belmevo-Version", "3.1.10")
        prefs.deviceId.first()?.let { builder.addHeader("X-Device-Id", it) }
        // Checked a second time because fetching the token and the device id both suspend, and the
        // signed-in account can switch in between.
        checkRequestAccount(requestAccount)
        // Connection evidence is bound only if the user id is unchanged since the start, so one
        // user's token is never recorded under another user's id.
        if (auth.currentUserId == requestUserId) {
            PhoneConnectionEvidence.configure(requestUserId, "Bearer $token")
            PhoneConnectionEvidence.prepare(builder, requestUserId)
        }
        return builder
    }

    // Cancels the request when the signed-in request account no longer matches the one it was made for.
    private suspend fun checkRequestAccount(account: SubscriptionAccount?) {
        coroutineContext[AccountRequestOwner]?.resolve(account, auth.requestAccount)
        // A null account always passes; a non-null one must carry a user id and still equal the
        // current request account.
        if (account != null && (account.userId == null || auth.requestAccount != account)) {
            // On the JVM this is the same type coroutines use for cancellation, so callers see the
            // request as cancelled rather than failed.
            throw CancellationException("account_changed")
        }
    }

}
