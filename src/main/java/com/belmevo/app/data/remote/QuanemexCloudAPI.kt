package com.belmevo.app.data.remote

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2ECrypto
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.crypto.E2EProtectedFrame.Encoding.TEXT
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.DictionaryAliases
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.media.AgentImageLoadLedger
import com.belmevo.app.data.media.MediaFetchOutcome
import com.belmevo.app.data.media.MediaGoneRegistry
import com.belmevo.app.data.media.MediaObjectIdentity
import com.belmevo.app.data.media.MediaRenewalCoalescer
import com.belmevo.app.data.media.MediaRenewalException
import com.belmevo.app.data.media.MediaRenewalPolicy
import com.belmevo.app.data.media.MediaRenewingFetch
import com.belmevo.app.data.media.MediaUrlKind
import com.belmevo.app.data.media.RenewedMediaUrlCache
import com.belmevo.app.data.remote.mfaRecover as mfaRecoverWithBearer
import com.belmevo.app.accessory.AccessoryRecord
import com.belmevo.app.data.model.AgentBridgeCatalogRow
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.model.CCBridgeCapabilities
import com.belmevo.app.data.model.CCBridgeInfo
import com.belmevo.app.data.model.CCBridgeRow
import com.belmevo.app.data.model.CCBridgeStatusInfo
import com.belmevo.app.data.model.CCBridgeUpdateStatus
import com.belmevo.app.data.model.CCCommand
import com.belmevo.app.data.model.CCDirChild
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFilePreview
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.data.model.CCOption
import com.belmevo.app.data.model.CCQuestion
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CCSkill
import com.belmevo.app.data.model.CCSkillsCatalog
import com.belmevo.app.data.model.CCSubagentRosterAgent
import com.belmevo.app.data.model.CCTermOption
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.model.CodexIncludeResult
import com.belmevo.app.data.model.CodexModelOption
import com.belmevo.app.data.model.CodexModelSelection
import com.belmevo.app.data.model.CodexQuestionReply
import com.belmevo.app.data.model.CodexQuestionReplyPatch
import com.belmevo.app.data.model.CodexSessionCatalog
import com.belmevo.app.data.model.CodexSessionListHealth
import com.belmevo.app.data.model.CodexSessionWindow
import com.belmevo.app.data.model.CodexSessionWindowRequest
import com.belmevo.app.data.model.CodexSidebarAction
import com.belmevo.app.data.model.ComputerErrorInfo
import com.belmevo.app.data.model.ControlDevicePreference
import com.belmevo.app.data.model.DeviceHolder
import com.belmevo.app.data.model.DeviceInfo
import com.belmevo.app.data.model.EngineModelInfo
import com.belmevo.app.data.model.EnsureRelayResult
import com.belmevo.app.data.model.InstanceInfo
import com.belmevo.app.data.model.LoginDevice
import com.belmevo.app.data.model.LoginDeviceCapability
import com.belmevo.app.data.model.LoginDevicesResponse
import com.belmevo.app.data.model.PairingBindResult
import com.belmevo.app.data.model.PendingUnbind
import com.belmevo.app.data.model.PresenceResult
import com.belmevo.app.data.model.SkillPreference
import com.belmevo.app.data.model.SubscriptionInfo
import com.belmevo.app.data.model.TakeoverResult
import com.belmevo.app.data.model.UploadResult
import com.belmevo.app.data.model.VoiceHistoryRecord
import com.belmevo.app.data.model.applyCodexSidebarMutation
import com.belmevo.app.data.model.normalizeAgentSessionTitle
import com.belmevo.app.data.model.parseEngineModelInfo
import com.belmevo.app.data.subscription.GooglePlayPurchase
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.data.subscription.SubscriptionPayload
import com.belmevo.app.ui.cc.CcPresenceScope
import com.belmevo.app.ui.cc.CcPresenceSnapshot
import com.belmevo.app.ui.cc.ccPermitsDeliveryRetry
import com.belmevo.app.ui.chat.AgentDisplayHttpException
import com.belmevo.app.ui.chat.AgentDisplaySnapshot
import com.belmevo.app.ui.chat.AgentDisplayWrite
import com.belmevo.app.ui.chat.AgentRailUsageSnapshot
import com.belmevo.app.ui.chat.ChatGatewaySession
import com.belmevo.app.ui.chat.ComputerSidebar
import com.belmevo.app.ui.chat.ComputerSidebarItem
import com.belmevo.app.ui.codex.CodexSidebarSyncState
import com.belmevo.app.ui.codex.codexSidebarSyncState
import com.belmevo.app.ui.components.AgentPresenceSnapshot
import com.belmevo.app.ui.computer.ComputerObservation
import com.belmevo.app.ui.computer.ComputerOutgoingImage
import com.belmevo.app.ui.computer.ComputerPaperImage
import com.belmevo.app.ui.computer.ComputerSendMediaPolicy
import com.belmevo.app.ui.computer.LinkTaskView
import com.belmevo.app.ui.computerfocus.ComputerFocusHintPolicy
import com.belmevo.app.ui.connectedapps.ConnectedAppsResponse
import com.belmevo.app.ui.cursor.CursorProtectedEvent
import com.belmevo.app.ui.cursor.CursorSession
import com.belmevo.app.ui.cursor.CursorSessionState
import com.belmevo.app.ui.cursor.CursorTranscriptBlock
import com.belmevo.app.ui.cursor.decodeCursorSessionSnapshot
import com.belmevo.app.ui.grok.GrokComputerScope
import com.belmevo.app.ui.grok.GrokComputerScopeException
import com.belmevo.app.ui.grok.GrokHistoryDecodeResult
import com.belmevo.app.ui.grok.GrokHistoryDecodedPage
import com.belmevo.app.ui.grok.GrokHistoryDecoder
import com.belmevo.app.ui.grok.GrokHistoryMediaItemResult
import com.belmevo.app.ui.grok.GrokHistoryRecoveryPolicy
import com.belmevo.app.ui.grok.GrokHistoryRequestFailure
import com.belmevo.app.ui.grok.GrokHistoryTransportError
import com.belmevo.app.ui.kimi.ManagedAgentEngine
import com.belmevo.app.ui.nextingtasks.QuanemexTask
import com.belmevo.app.ui.nextingtasks.QuanemexTaskAPI
import com.belmevo.app.ui.remote.RemoteAgentCatalog
import com.belmevo.app.ui.remote.RemoteAgentContext
import com.belmevo.app.ui.remote.RemoteAgentRow
import com.belmevo.app.ui.remote.RemoteApproval
import com.belmevo.app.ui.remote.RemoteCloudSession
import com.belmevo.app.ui.remote.RemoteDictationPolishResult
import com.belmevo.app.ui.remote.RemoteDictationQuotaRow
import com.belmevo.app.ui.remote.RemoteHost
import com.belmevo.app.ui.remote.RemoteHostListParser
import com.belmevo.app.ui.remote.RemoteIceServer
import com.belmevo.app.ui.remote.RemoteQualityProfile
import com.belmevo.app.ui.remote.RemoteSessionBootstrap
import com.belmevo.app.ui.remote.RemoteSignalCredential
import com.belmevo.app.ui.settings.ComputerLinkActivityPage
import com.belmevo.app.ui.settings.ControlDevicePolicy
import com.belmevo.app.ui.settings.PhoneComputerLinkEntry
import com.belmevo.app.ui.settings.PhoneComputerLinkSetting
import com.belmevo.app.ui.settings.SecurityEvent
import com.belmevo.app.ui.settings.SecurityVerdictResult
import com.belmevo.app.ui.settings.StopAllResult
import com.belmevo.app.ui.settings.TwoFactorStatus
import com.belmevo.app.websocket.UnifiedWSManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.job
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    @ApplicationContext internal val appContext: Context,
    internal val auth: SupabaseAuth,
    internal val prefs: PreferencesManager,
    internal val e2eKeyStore: E2EKeyStore,
    private val e2eCodec: E2ECodec,
    val workDevices: AgentWorkDeviceStore,
    internal val mediaCache: MediaCacheRepository,
) {
    companion object {
        private const val BASE_URL = "https://api.cloud.example"
        private const val DIRECT_BASE_URL = "https://api.cloud-backend.example/api/v1/pi"
        private const val MAX_ENCRYPTED_MEDIA_BYTES = 52428828L
        private const val TAG = "QuanemexCloudAPI"
        private val SIDEBAR_PROJECTION_FIELDS = setOf(
            "pinned", "pinnedPosition", "projectId", "projectRoot", "projectPosition",
            "projectPinned", "recencyAt", "hasUnreadTurn", "activeFlags", "gitBranch", "archived",
        )
        internal val JSON_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()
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

    internal val client = OkHttpClient.Builder()
        .eventListenerFactory { PhoneConnectionEvidence.listener() }
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .quanemexOrigin()
        .build()

    /**
     * Same as client but with a 35 s read timeout, for calls that can take longer to answer.
     */
    internal val mutationClient = client.newBuilder()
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
    internal val encryptedMediaClient = client.newBuilder()
        .callTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    internal val transcriptMediaFlights = MediaRenewalCoalescer()
    // At most four concurrent transcript media downloads.
    internal val transcriptMediaDownloads = Semaphore(4)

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
    internal val renewalCoalescer = MediaRenewalCoalescer()
    internal val dictationPolishClient = timedClient(timeoutSec = 6)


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

    /** Runs [call] on a client whose requests carry [account]'s auth headers. */
    private suspend fun authTraced(account: SubscriptionAccount?, call: (OkHttpClient) -> Call): Response {
        val headers = addAuth(Request.Builder().url(BASE_URL), account).build().headers
        val signed = client.newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().headers(chain.request().headers.newBuilder().addAll(headers).build()).build())
        }.build()
        return call(signed).execute()
    }

    /** The JSON object of a successful [response], or null when its body is not one. */
    private fun authObj(response: Response): JSONObject? = response.use {
        val text = it.body?.string().orEmpty()
        if (!it.isSuccessful) {
            handleHttpAuthError(it.code, text)
            throw IOException("HTTP ${it.code}: $text")
        }
        runCatching { JSONObject(text) }.getOrNull()
    }

    @JvmName("addAuthExtension")
    internal suspend fun Request.Builder.addAuth(account: SubscriptionAccount? = null): Request.Builder = addAuth(this, account)

    internal suspend fun addAuth(builder: Request.Builder, account: SubscriptionAccount? = null): Request.Builder {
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
    internal suspend fun checkRequestAccount(account: SubscriptionAccount?) {
        coroutineContext[AccountRequestOwner]?.resolve(account, auth.requestAccount)
        // A null account always passes; a non-null one must carry a user id and still equal the
        // current request account.
        if (account != null && (account.userId == null || auth.requestAccount != account)) {
            // On the JVM this is the same type coroutines use for cancellation, so callers see the
            // request as cancelled rather than failed.
            throw CancellationException("account_changed")
        }
    }

    suspend fun downloadMediaBytes(
        url: String,
        maxBytes: Long
    ): ByteArray? = withContext(Dispatchers.IO) {
        val parsed = url.toHttpUrlOrNull() ?: return@withContext null
        if (parsed.scheme != "https" && parsed.scheme != "http") return@withContext null

        // Taken before the request so it can be compared with the user after the download.
        val userIdAtStart = currentUserIdForStorage()

        try {
            val bytes = fetchMedia(url) { requestUrl ->
                val request = Request.Builder()
                    .url(requestUrl)
                    .get()
                    .build()

                mediaDownloadClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        MediaFetchOutcome.Status(response.code)
                    } else {
                        val body = response.body ?: throw IOException("empty media")
                        val declared = body.contentLength()
                        // contentLength() is -1 when the size is not declared, so this check
                        // passes and the read loop enforces the limit.
                        if (declared > maxBytes) {
                            throw IOException("media too large")
                        }

                        val buffer = Buffer()
                        val source = body.source()
                        var total = 0L
                        while (true) {
                            // Reads at most 8 KiB per step, so no more than maxBytes plus 8192
                            // bytes are ever buffered before the download is abandoned.
                            val read = source.read(buffer, 8 * 1024L)
                            if (read == -1L) break
                            total += read
                            if (total > maxBytes) {
                                throw IOException("media too large")
                            }
                        }
                        MediaFetchOutcome.Success(buffer.readByteArray())
                    }
                }
            }.first

            // Discard the result if the signed-in user changed during the download.
            if (currentUserIdForStorage() != userIdAtStart) return@withContext null
            // An empty body counts as failure, like any error.
            if (bytes.isEmpty()) return@withContext null
            bytes
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    class E2EMissingSessionKeyException(
        engine: String,
        sessionId: String,
    ) : IllegalStateException("e2e_key_unavailable:$engine:$sessionId")

    /**
     * Seal one outbound control frame for an engined route. Returns the frame
     * unchanged when E2E protection is not required. Otherwise ensures the
     * per-session key, fetches the peer-key directory revision and the bridge
     * epoch, and returns the sealed frame. The request account is re-checked
     * after every step, and every missing piece throws.
     */
    internal suspend fun e2eSealFrame(
        frame: JSONObject,
        protectedFields: Map<String, E2EProtectedFrame.Encoding>,
        sessionId: String,
        engine: String,
        account: SubscriptionAccount? = auth.requestAccount,
    ): JSONObject {
        // The account is checked before the protection flag, so a stale account fails even when
        // the frame would go out unsealed.
        checkRequestAccount(account)
        if (!prefs.e2eProtectionRequired) return frame

        // ensureSessionKey suspends, and the signed-in account may change meanwhile, so each
        // remote step below is followed by a fresh account check.
        e2eKeyStore.ensureSessionKey(this, engine, sessionId)
        checkRequestAccount(account)
        if (
            e2eKeyStore.cekOrNull(engine, sessionId) == null ||
            e2eKeyStore.keyRevision(engine, sessionId) == null
        ) {
            throw E2EMissingSessionKeyException(
                engine,
                sessionId,
            )
        }

        val deviceId = e2eKeyStore.deviceId()
        // The device id is percent-encoded so any reserved characters stay inside the exclude
        // query value.
        val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
        val path = "/api/v1/$engine/peer-keys?exclude=$encodedDeviceId"
        val peerKeys = get(path, account = account)
        checkRequestAccount(account)
        // A missing revision reads as -1 and fails, while revision 0 is accepted.
        val recipientKeyRevision = peerKeys.optInt("revision", -1)
        if (recipientKeyRevision < 0) {
            throw IllegalStateException("e2e_peer_directory_unavailable")
        }
        e2eKeyStore.notePeerRevision(engine, recipientKeyRevision)

        val statusPath = "/api/v1/$engine/status"
        val status = get(statusPath, probeClient, account)
        checkRequestAccount(account)
        // For cursor the bridge details sit under "selected", and both the top-level and the
        // selected serviceReady must be true; other engines report a single bridgeOnline flag.
        val bridgeState =
            if (engine == "cursor") status.optJSONObject("selected") else status
        val bridgeEpoch = bridgeState?.optString("e2eBridgeEpoch").orEmpty()
        val bridgeOnline = if (engine == "cursor") {
            status.optBoolean("serviceReady", false) &&
                bridgeState?.optBoolean("serviceReady", false) == true
        } else status.optBoolean("bridgeOnline", false)
        // Sealing needs both a live bridge and its epoch, so either one missing aborts the frame.
        if (!bridgeOnline || bridgeEpoch.isBlank()) {
            throw IllegalStateException("e2e_bridge_context_unavailable")
        }
        e2eKeyStore.noteBridgeEpoch(engine, bridgeEpoch)

        return E2EProtectedFrame.seal(
            original = frame,
            protectedFields = protectedFields,
            sessionId = sessionId,
            engine = engine,
            peerRevision = recipientKeyRevision,
            bridgeEpoch = bridgeEpoch,
            keyStore = e2eKeyStore,
        )
    }

    /**
     * The HTTP body for a sealed frame: a copy of the frame with its `type`
     * field removed.
     */
    internal fun e2eHttpBody(frame: JSONObject): JSONObject {
        // Copying through toString keeps the caller's frame intact when type is removed.
        val body = JSONObject(frame.toString())
        body.remove("type")
        return body
    }

    suspend fun currentDeviceId(): String? {
        return prefs.deviceId.first()
    }

    internal fun handleHttpAuthError(code: Int, body: String) {
        if (code == 401 && body.contains("device_revoked")) {
            // Let the WebSocket layer know the device was kicked before throwing.
            UnifiedWSManager.httpKickHook?.invoke("kicked")
            throw DeviceRevokedException()
        }
        if (code == 401 && body.contains("mfa_required")) {
            auth.requireSignInCode()
        }
        if (SessionEndPolicy.isCloudSignOut(code, body)) {
            auth.onCloudSessionStale()
        }
    }

    /**
     * The same limit applies to connecting, to each read and to the whole call.
     */
    internal fun timedClient(timeoutSec: Long): OkHttpClient = client.newBuilder()
        .connectTimeout(timeoutSec, TimeUnit.SECONDS)
        .readTimeout(timeoutSec, TimeUnit.SECONDS)
        .callTimeout(timeoutSec, TimeUnit.SECONDS)
        .build()

    /** Remember the source device of each Grok session that reports a non-blank one. */
    fun rememberGrokSessionSources(sessions: List<GrokSession>) {
        for (session in sessions) {
            // Blank or null source ids are skipped, and an existing entry for that key is left
            // unchanged.
            val sourceDeviceId = session.sourceDeviceId?.takeIf { it.isNotBlank() } ?: continue
            grokSessionSources[session.key] = sourceDeviceId
        }
    }

    /** Lookup the source device for a Grok session key, or null if unknown. */
    fun grokSessionSource(sessionId: String): String? = grokSessionSources[sessionId]

    internal fun grokScopedRequest(path: String): GrokScopedRequest {
        // Non-Grok paths go through unchanged and carry no scope, so the scope and payload checks
        // do nothing for them.
        if (!path.startsWith("/api/v1/grok/")) {
            return GrokScopedRequest(path = path, deviceId = null, selection = null)
        }
        val mutationState = workDevices.state.value
        return when (
            val route = GrokComputerScope.route(
                path,
                mutationState.computerId,
                grokSessionSources::get,
            )
        ) {
            is GrokComputerScope.Route.Unscoped -> GrokScopedRequest(
                path = route.path,
                deviceId = null,
                selection = null,
            )
            is GrokComputerScope.Route.Scoped -> GrokScopedRequest(
                path = route.path,
                deviceId = route.deviceId,
                selection = mutationState.account to mutationState.computerId,
            )
        }
    }

    internal fun checkGrokScope(scoped: GrokScopedRequest) {
        scoped.selection?.let {
            val mutationState = workDevices.state.value
            if (it != (mutationState.account to mutationState.computerId)) {
                throw GrokComputerScopeException("grok_computer_changed")
            }
        }
    }

    private fun checkGrokPayload(scoped: GrokScopedRequest, payload: JSONObject) {
        val expected = scoped.deviceId
        if (expected != null &&
            !com.belmevo.app.ui.grok.GrokComputerScope.payloadMatches(
                scoped.path,
                expected,
                payload,
            )
        ) {
            throw IOException("grok_computer_payload_mismatch")
        }
    }

    internal suspend fun get(
        path: String,
        httpClient: OkHttpClient = client,
        account: SubscriptionAccount? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val scoped = grokScopedRequest(path)
        val request = addAuth(
            Request.Builder().url("https://api.cloud.example${scoped.path}"),
            account,
        ).get().build()
        // The Grok selection captured when the request was built is checked before and after the
        // call, so a response is dropped if the account or computer changed while it was in
        // flight.
        checkGrokScope(scoped)
        val response = httpClient.newCall(request).execute()
        // A response with no body is parsed as an empty object.
        val body = response.body?.string() ?: "{}"
        checkRequestAccount(account)
        checkGrokScope(scoped)
        if (!response.isSuccessful) {
            // A revoked device throws DeviceRevokedException here, and a sign-in code request or
            // stale session is only signalled, so those cases still end in the generic HTTP
            // exception.
            handleHttpAuthError(response.code, body)
            throw Exception("HTTP ${response.code}: $body")
        }
        // The payload is matched against the expected device only for scoped requests, since
        // deviceId is null otherwise.
        JSONObject(body).also { checkGrokPayload(scoped, it) }
    }

    internal suspend fun post(
        path: String,
        json: JSONObject? = null,
        httpClient: OkHttpClient = client,
        account: SubscriptionAccount? = null,
        onHandoff: (() -> Unit)? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The path is appended as given, so it must start with "/" and already be encoded.
        val request = addAuth(Request.Builder().url("https://api.cloud-host.example$path"), account)
            .post((json ?: JSONObject()).toString().toRequestBody(JSON_TYPE))
            .build()
        val response = httpClient.newCall(request).execute()
        // Runs as soon as the call returns, before the body is read and whatever the status; it is
        // skipped if execute throws.
        onHandoff?.invoke()
        val body = response.body?.string() ?: "{}"
        // The account check comes before the status check, so it applies to failed responses as
        // well.
        checkRequestAccount(account)
        if (!response.isSuccessful) {
            handleHttpAuthError(response.code, body)
            throw Exception("HTTP ${response.code}: $body")
        }
        // A blank body gives an empty object; a body that is not valid JSON makes the JSONObject
        // constructor throw.
        if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    internal suspend fun put(
        path: String,
        json: JSONObject,
        account: SubscriptionAccount? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val request = addAuth(Request.Builder().url("https://api.cloud-host.example$path"), account)
            .put(json.toString().toRequestBody(JSON_TYPE))
            .build()
        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: "{}"
        // The account may have changed while the request was running.
        checkRequestAccount(account)
        if (!response.isSuccessful) {
            handleHttpAuthError(response.code, body)
            throw Exception("HTTP ${response.code}: $body")
        }
        if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    internal suspend fun delete(
        path: String,
        json: JSONObject? = null,
        account: SubscriptionAccount? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // With no JSON, the DELETE is sent without a body.
        val request = addAuth(Request.Builder().url("https://api.cloud-host.example$path"), account)
            .delete(json?.toString()?.toRequestBody(JSON_TYPE))
            .build()
        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: "{}"
        checkRequestAccount(account)
        if (!response.isSuccessful) {
            handleHttpAuthError(response.code, body)
            throw Exception("HTTP ${response.code}: $body")
        }
        if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    // ====== Instance ======

    suspend fun getMyInstance(): InstanceInfo {
        // Missing required fields become empty strings; missing optional ones become null.
        val json = get("/api/v1/instances/me")
        return InstanceInfo(
            instanceId = json.optString("instanceId", ""),
            instanceType = json.optString("instanceType", ""),
            status = json.optString("status", ""),
            subdomain = json.strOrNull("subdomain"),
            wsUrl = json.strOrNull("wsUrl"),
            createdAt = json.strOrNull("createdAt"),
        )
    }

    // ====== Gateway RPC ======

    suspend fun gatewayRpc(method: String, params: JSONObject = JSONObject(), timeoutSec: Long = 20): JSONObject {
        // Timeouts above 30 seconds get their own read and write timeouts
        val rpcClient = if (timeoutSec > 30) {
            client.newBuilder()
                .readTimeout(timeoutSec, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(timeoutSec, java.util.concurrent.TimeUnit.SECONDS)
                .build()
        } else client
        val body = JSONObject().put("method", method).put("params", params)
        val result = post("/api/v1/gateway/rpc", body, httpClient = rpcClient)
        val error = result.optString("error", "")
        // A non-blank "error" field fails the call even on HTTP success.
        if (error.isNotBlank()) throw Exception(error)
        // Without a "payload" object, the whole response is returned.
        return result.optJSONObject("payload") ?: result
    }

    // ====== Instance restart ======

    suspend fun restartInstance() {
        post("/api/v1/instances/me/restart")
    }

    // ====== Chat sessions ======

    suspend fun getChatSessions(): List<ChatGatewaySession> {
        val json = get("/api/v1/chat/sessions")
        val sessions = json.optJSONArray("sessions") ?: JSONArray()
        // Entries that are not objects, or that lack a non-blank "key", are dropped.
        return (0 until sessions.length()).mapNotNull { i ->
            sessions.optJSONObject(i)?.let { obj ->
                val key = obj.optString("key", "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Title falls back to displayName and then to the key; lastMessageAt wins over
                // updatedAt.
                ChatGatewaySession(
                    key = key,
                    title = obj.optString("title", obj.optString("displayName", key)),
                    updatedAt = obj.strOrNull("lastMessageAt") ?: obj.strOrNull("updatedAt"),
                    label = obj.strOrNull("label"),
                    displayName = obj.strOrNull("displayName"),
                )
            }
        }
    }

    suspend fun deleteChatSession(sessionKey: String) {
        // URLEncoder uses form encoding, so a space in the key becomes "+".
        delete("/api/v1/chat/sessions/${java.net.URLEncoder.encode(sessionKey, "UTF-8")}")
    }

    // ====== Devices ======

    suspend fun getMyDevices(): List<DeviceInfo> = parseMyDevices(getMyDevicesJson())

    suspend fun getMyDevicesJson(): JSONObject = get("/api/v1/devices/me")

    fun parseMyDevices(json: JSONObject): List<DeviceInfo> {
        val arr = json.optJSONArray("devices") ?: JSONArray()
        // getJSONObject throws if an element is not an object.
        return (0 until arr.length()).map { arr.getJSONObject(it).let { d ->
            DeviceInfo(
                id = d.optString("id", ""),
                serialNumber = d.optString("serialNumber", ""),
                deviceName = d.strOrNull("deviceName"),
                bleDeviceId = d.strOrNull("bleDeviceId"),
                hardwareId = d.strOrNull("hardwareId"),
                status = d.optString("status", ""),
                activatedAt = d.strOrNull("activatedAt"),
                warrantyUntil = d.strOrNull("warrantyUntil"),
                holder = parseHolder(d.optJSONObject("holder")),
            )
        } }
    }

    private fun parseHolder(h: JSONObject?): DeviceHolder? {
        if (h == null) return null
        val phone = h.optString("phoneDeviceId", "")
        // A holder without a phone device id is treated as no holder.
        if (phone.isBlank()) return null
        return DeviceHolder(
            phoneDeviceId = phone,
            label = h.optString("label", ""),
            isThisPhone = h.optBoolean("isThisPhone", false),
        )
    }

    /**
     * POST /api/v1/devices/{hwId}/presence — reports presence on a device and
     * returns the server's current view of its holder.
     */
    suspend fun devicePresence(hwId: String): PresenceResult {
        // The id is URL-encoded so characters such as '/' stay inside one path segment.
        val json = post("/api/v1/devices/${URLEncoder.encode(hwId, "UTF-8")}/presence")
        return PresenceResult(
            holder = parseHolder(json.optJSONObject("holder")),
            stillHolder = json.optBoolean("stillHolder", false),
            releaseRequested = json.optBoolean("releaseRequested", false),
        )
    }

    /**
     * POST /api/v1/devices/{hwId}/takeover — claims a device; returns its current
     * holder and whether that holder is online.
     */
    suspend fun deviceTakeover(hwId: String): TakeoverResult {
        val json = post("/api/v1/devices/${URLEncoder.encode(hwId, "UTF-8")}/takeover")
        return TakeoverResult(
            parseHolder(json.optJSONObject("currentHolder")),
            json.optBoolean("holderOnline", false),
        )
    }

    /**
     * DELETE /api/v1/devices/{hwId}/presence — explicit release.
     */
    suspend fun releaseDevicePresence(hwId: String): Boolean {
        val json = delete("/api/v1/devices/${URLEncoder.encode(hwId, "UTF-8")}/presence")
        return json.optBoolean("released", false)
    }

    /**
     * GET /api/v1/devices/sessions — every signed-in device row for this account
     * plus the control preference. [touchWorkSelection] decides whether the work
     * computers update the selection or only replace the rail.
     */
    suspend fun getLoginDevices(touchWorkSelection: Boolean = true): LoginDevicesResponse {
        // Ticket is read before the request so the result can be checked against the same account
        // afterwards.
        val ticket = workDevices.ticket()
        val json = get("/api/v1/devices/sessions", account = ticket.account)
        val arr = json.optJSONArray("devices") ?: JSONArray()
        // If no device id is stored, no row is marked as this device.
        val selfId = prefs.deviceId.first()
        val devices = (0 until arr.length()).map { arr.getJSONObject(it).let { d ->
            val deviceId = ccStr(d, "deviceId", "device_id") ?: ""
            val capsObj = d.optJSONObject("capabilities")
            val caps = mutableMapOf<String, LoginDeviceCapability>()
            if (capsObj != null) {
                val keys = capsObj.keys()
                if (keys != null) {
                    for (key in keys) {
                        // Capability entries that are not JSON objects are skipped.
                        val cap = capsObj.optJSONObject(key) ?: continue
                        caps[key] = LoginDeviceCapability(
                            available = cap.optBoolean("available", false),
                            online = cap.optBoolean("online", false),
                            lastSeenAt = ccStr(cap, "lastSeenAt", "last_seen_at"),
                        )
                    }
                }
            }
            LoginDevice(
                deviceId = deviceId,
                platform = ccStr(d, "platform"),
                deviceName = ccStr(d, "deviceName", "device_name"),
                appVersion = ccStr(d, "appVersion", "app_version"),
                lastSeenAt = ccStr(d, "lastSeenAt", "last_seen_at"),
                deviceClass = ccStr(d, "deviceClass", "device_class"),
                osVersion = ccStr(d, "osVersion", "os_version"),
                capabilities = caps,
                online = d.optBoolean("online", false),
                isCurrentControlDevice = d.optBoolean("isCurrentControlDevice", false),
                firstSeenAt = ccStr(d, "firstSeenAt", "first_seen_at"),
                revokedAt = ccStr(d, "revokedAt", "revoked_at"),
                isThisDevice = selfId != null && deviceId == selfId,
            )
        } }
        // A missing preference yields no control device and revision 0.
        val prefObj = json.optJSONObject("preference") ?: JSONObject()
        val preference = ControlDevicePreference(
            currentControlDeviceId = ccStr(prefObj, "currentControlDeviceId"),
            revision = prefObj.optInt("revision", 0),
            updatedAt = ccStr(prefObj, "updatedAt"),
        )
        // Drop the result if the account changed after the ticket was issued.
        // Only visible, non-revoked work computers feed the rail, one entry per device id.
        if (!workDevices.current(ticket, false)) throw CancellationException("account_changed")
        // distinctBy keeps the first row for each device id. A blank display name falls back to
        // the id, so a device named "" shows as its id.
        val railRows = ControlDevicePolicy.visibleDevices(devices)
            .filter { it.revokedAt == null && it.isWorkComputer() }
            .distinctBy { it.deviceId }
            .associate { it.deviceId to (ControlDevicePolicy.computerDisplayName(it.deviceName).ifBlank { it.deviceId }) }
        // When true the new computers may change the selection; when false only the rail list is
        // replaced.
        if (touchWorkSelection) {
            workDevices.updateComputers(railRows, ticket.account)
        } else {
            workDevices.replaceRailComputers(railRows, ticket.account)
        }
        // Runs after the store update, so the computer id passed in reflects the rail built from
        // this response.
        saveControlDeviceProjection(devices, workDevices.state.value.computerId)
        return LoginDevicesResponse(devices, preference)
    }

    fun publishControlPreference(preference: ControlDevicePreference) {
        // With no signed-in user there is no account to pair with, so the update is dropped.
        val account = auth.currentUserId ?: return
        // With no replay and a buffer of 8, an update is lost when nobody is collecting, or when 8
        // are already buffered; the false result of tryEmit is ignored.
        controlPreferenceUpdatesMutable.tryEmit(account to preference)
    }

    suspend fun requestAgentDisplay(
        owner: String,
        deviceId: String,
        value: AgentDisplayWrite?
    ): AgentDisplaySnapshot = withContext(Dispatchers.IO) {
        val account = auth.requestAccount
        // Refuses to read or write the display for a different account than the caller expects,
        // before any request is sent.
        if (account.userId != owner) throw IllegalStateException("agent_display_account_changed")
        // Device ids are URL-encoded because they form a path segment; an id containing "/" would
        // otherwise change the route.
        val routeId = URLEncoder.encode(deviceId, "UTF-8")
        val request = Request.Builder()
            .url("https://api.service.example/api/v1/devices/$routeId/agent-display")
            .addAuth(account)
            .also { builder ->
                if (value == null) builder.get()
                else builder.put(value.toJson().toString().toRequestBody(JSON_TYPE))
            }
            .build()
        timedClient(12).newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // The account captured before the call is checked again once the response is in,
            // before any of the response is used, because the signed-in account can change during
            // the round trip.
            checkRequestAccount(account)
            if (!resp.isSuccessful) {
                handleHttpAuthError(resp.code, body)
                throw AgentDisplayHttpException(resp.code)
            }
            val snapshot = AgentDisplaySnapshot.decode(
                JSONObject(body).getJSONObject("snapshot"),
                deviceId
            )
            // A write counts only if the server echoes it back with a newer revision.
            if (value != null && (
                    snapshot.mutationId != value.mutationId ||
                        snapshot.revision <= value.expectedRevision ||
                        snapshot.preferences != value.preferences
                    )
            ) {
                throw IllegalStateException("agent_display_write_unconfirmed")
            }
            snapshot
        }
    }

    suspend fun setCurrentControlDevice(
        deviceId: String?,
        expectedRevision: Int
    ): ControlDevicePreference {
        val resp = put(
            "/api/v1/devices/control",
            JSONObject()
                .put("deviceId", deviceId)
                .put("expectedRevision", expectedRevision)
        )
        // A response without "preference" yields a null device, revision 0 and a null timestamp.
        val p = resp.optJSONObject("preference") ?: JSONObject()
        val preference = ControlDevicePreference(
            currentControlDeviceId = p.ccStr("currentControlDeviceId"),
            revision = p.optInt("revision", 0),
            updatedAt = p.ccStr("updatedAt")
        )
        controlDevicePrefs.edit()
            .putString(controlDeviceKey(), preference.currentControlDeviceId)
            .apply()
        return preference
    }

    fun currentControlDeviceId(): String? {
        val selection = workDevices.state.value
        // A selection made under another account is not reported as current.
        if (selection.account != auth.requestAccount) return null
        return selection.computerId
    }

    /** Control target name: saved device name, then the bridge work context name, then the id prefix. */
    fun controlDeviceDisplayName(deviceId: String?): String? {
        if (deviceId.isNullOrBlank()) return null
        // A saved name that looks like a dotted IPv4 address is not used as a display name, so the
        // lookup falls through to the work context name.
        controlDevicePrefs.getString(controlDeviceNameKey(deviceId), null)
            ?.takeUnless { it.isIPv4HostName() }
            ?.let { if (it.isNotBlank()) return it }
        val fromWorkContext = bridgeContextDisplayName(deviceId)
        // Last resort is the first 8 characters of the id, or the whole id if it is shorter.
        return fromWorkContext ?: deviceId.take(8)
    }

    private fun String.isIPv4HostName(): Boolean {
        val parts = split('.')
        if (parts.size != 4) return false
        return parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
    }

    private fun bridgeContextDisplayName(deviceId: String): String? {
        val accountId = auth.currentUserId ?: return null
        // Every stored value is scanned; non-string or non-JSON entries are skipped, and the first
        // entry matching both account and device wins.
        val match = agentWorkContextPrefs.all.values.asSequence()
            .filterIsInstance<String>()
            .mapNotNull { raw -> runCatching { JSONObject(raw) }.getOrNull() }
            .firstOrNull { json ->
                json.optString("accountId") == accountId &&
                    json.optString("workDeviceId") == deviceId
            }
        return match?.optString("workDeviceName")?.takeIf { it.isNotBlank() }
    }

    private fun saveControlDeviceProjection(devices: List<LoginDevice>, currentDeviceId: String?) {
        val editor = controlDevicePrefs.edit()
        // A null current device clears the stored id instead of keeping the old one.
        if (currentDeviceId == null) editor.remove(controlDeviceKey())
        else editor.putString(controlDeviceKey(), currentDeviceId)
        for (device in devices) {
            // Blank names are not written, so a previously saved name for that device stays.
            device.deviceName?.takeIf { it.isNotBlank() }?.let {
                editor.putString(controlDeviceNameKey(device.deviceId), it)
            }
        }
        editor.apply()
    }

    suspend fun revokeLoginDevice(deviceId: String) {
        val encoded = URLEncoder.encode(deviceId, "UTF-8")
        post("/api/v1/devices/sessions/$encoded/revoke")
    }

    suspend fun leaveCurrentLoginDevice() {
        post("/api/v1/devices/sessions/me/leave")
    }

    suspend fun changePassword(newPassword: String) {
        post("/api/v1/account/change-password", JSONObject().put("newPassword", newPassword))
    }

    /** Submit a support appeal; returns the ticket id and its status. */
    suspend fun submitAppeal(): Pair<String, String> {
        val body = JSONObject()
        prefs.deviceId.first()?.let { body.put("deviceId", it) }
        val resp = post("/api/v1/support/appeal", body)
        // Missing fields fall back to an empty ticket id and "submitted".
        return resp.optString("ticketId", "") to resp.optString("status", "submitted")
    }

    suspend fun getAgentBridgeCatalog(): List<AgentBridgeCatalogRow> {
        // Taken before the request so the response can be checked against the work-device state
        // that is current when it arrives.
        val ticket = workDevices.ticket()
        // check() throws IllegalStateException when the account has no user.
        check(ticket.account.userId != null)
        val response = get("/api/v1/bridges/me", timedClient(12L), ticket.account) as JSONObject
        // If that state changed during the request, the response is dropped as a coroutine
        // cancellation and never stored or returned.
        if (!workDevices.current(ticket, false)) throw CancellationException()
        val bridges = response.getJSONArray("bridges")
        val result = buildList {
            for (index in 0 until bridges.length()) {
                val value = bridges.getJSONObject(index)
                val engine = value.optString("engine")
                val deviceId = ccStr(value, "loginDeviceId")
                // Unknown engines and rows without a login device are skipped rather than treated
                // as errors.
                if (engine !in setOf("cc", "codex", "cursor", "dsh", "opencode") ||
                    deviceId.isNullOrBlank()) {
                    continue
                }
                add(
                    AgentBridgeCatalogRow(
                        engine = engine,
                        bridgeId = value.getString("bridgeId"),
                        loginDeviceId = deviceId,
                        machineName = ccStr(value, "machineName"),
                        version = ccStr(value, "version"),
                        state = ccStr(value, "state")?.takeIf {
                            // An unknown or missing state falls back to the "online" flag, and
                            // without that flag the row reads "offline".
                            it in setOf("online", "reconnecting", "offline")
                        } ?: if (value.optBoolean("online")) "online" else "offline"
                    )
                )
            }
        }
        workDevices.updateCatalog(result, ticket.account)
        return result
    }

    suspend fun refreshWorkConnections() {
        val account = auth.getRequestAccount()
        // With no signed-in user, nothing is refreshed and no error is raised.
        if (account.userId == null) return
        // Login devices first, then the bridge catalog, both on behalf of the request account.
        withContext(AccountRequestOwner(account)) {
            getLoginDevices()
            getAgentBridgeCatalog()
        }
    }

    // Récupère les sessions d'un moteur + le statut de connexion
    suspend fun getCCSessions(
        engine: String = "cc",
        forceNetwork: Boolean = false,
        context: AgentWorkContext? = workDevices.context(engine)
    ): Pair<List<CCSession>, Boolean> {
        val payload = loadAgentSessions(engine, forceNetwork, context)
        return payload.sessions to payload.bridgeOnline
    }

    // Same as getCCSessions() for Codex, but also returns the session window.
    suspend fun getCodexSessionCatalog(
        forceNetwork: Boolean = false,
        context: AgentWorkContext? = workDevices.context("codex")
    ): CodexSessionCatalog {
        val payload = loadAgentSessions("codex", forceNetwork, context)
        return CodexSessionCatalog(
            payload.sessions,
            payload.bridgeOnline,
            payload.sessionWindow
        )
    }

    // Loading agent sessions through the memory cache, the on-disk copy and the network,
    // and the refresh functions built on top of that.
    private suspend fun loadAgentSessions(
        engine: String,
        force: Boolean,
        workContext: AgentWorkContext?
    ): AgentSessionPayload {
        // A missing context fails with an IO error, not a cancellation.
        val work = workContext ?: throw IOException("work_computer_unavailable")
        val ticket = workDevices.ticket()
        // The context must belong to the ticket's account, match the requested engine and still
        // equal the store's current context for it; a stale one cancels instead of failing as an
        // IO error.
        if (
            work.accountId != ticket.account.userId ||
            work.engine != engine ||
            work != workDevices.context(engine)
        ) {
            throw CancellationException()
        }
        val namespace = work.cacheNamespace
        loadAgentSessionsFromDisk(namespace, engine)?.let { cached ->
            // Disk copies are seeded with their live-state fields cleared and the bridge marked offline.
            agentSessionCache.seed(
                namespace,
                engine,
                cached.payload.copy(
                    sessions = cached.payload.sessions.map { it.copy(live = false, controllable = false) },
                    bridgeOnline = false
                ),
                0L
            )
        }
        val root = agentSessionCache.value(namespace, engine, force) {
            val json = get(work.path("/api/v1/$engine/sessions"), account = ticket.account) as JSONObject
            // The ticket is rechecked after each step, so a device switch mid-fetch cancels
            // instead of caching sessions under the old namespace.
            if (!workDevices.current(ticket)) throw CancellationException()
            val fresh = parseSessions(json, engine)
            if (!workDevices.current(ticket)) throw CancellationException()
            // Only sessions reported by this work device are kept, even if the server returns
            // others.
            val routed = fresh.sessions.filter { it.sourceDeviceId == work.workDeviceId }
            fresh.copy(sessions = routed)
        }
        if (!workDevices.current(ticket)) throw CancellationException()
        val fetchedAtMs = agentSessionCache.fetchedAtMs(namespace, engine)
        // Falls back to the current time when the cache holds no fetch time for this key.
        saveAgentSessionsToDisk(namespace, engine, root, fetchedAtMs ?: System.currentTimeMillis())
        return root
    }

    suspend fun refreshCCSessions(
        engine: String = "cc",
        context: AgentWorkContext? = workDevices.context(engine)
    ): Pair<List<CCSession>, Boolean> {
        val payload = refreshAgentSessions(engine, context, null)
        return payload.sessions to payload.bridgeOnline
    }

    suspend fun refreshCodexSessionCatalog(
        context: AgentWorkContext? = workDevices.context("codex"),
        request: CodexSessionWindowRequest? = null
    ): CodexSessionCatalog {
        val payload = refreshAgentSessions("codex", context, request)
        return CodexSessionCatalog(
            sessions = payload.sessions,
            bridgeOnline = payload.bridgeOnline,
            sessionWindow = payload.sessionWindow,
            includeResult = payload.includeResult
        )
    }

    private suspend fun refreshAgentSessions(
        engine: String,
        context: AgentWorkContext?,
        body: CodexSessionWindowRequest?
    ): AgentSessionPayload {
        val workContext = context
            ?: throw IOException("work_computer_unavailable")
        val ticket = workDevices.ticket()
        // A context that no longer matches the ticket's account, this engine or the store's
        // current context ends the refresh as a cancellation, not an error.
        if (
            workContext.accountId != ticket.account.userId ||
            workContext.engine != engine ||
            workContext != workDevices.context(engine)
        ) throw CancellationException()
        val namespace = workContext.cacheNamespace
        val payload = try {
            post(
                workContext.path("/api/v1/$engine/sessions/refresh"),
                if (engine == "codex") body?.body() else null,
                account = ticket.account
            ) as JSONObject
        } catch (e: Exception) {
            // Only a message containing "HTTP 503" becomes the bridge-offline error; any other
            // failure is rethrown unchanged.
            if (e.message?.contains("HTTP 503") == true) throw CCBridgeOfflineException() else throw e
        }
        // A missing flag counts as false, so the refresh fails.
        if (!payload.optBoolean("snapshotRefreshed", false)) {
            throw IllegalStateException("codex_sidebar_refresh_unavailable")
        }
        // Codex snapshots are only accepted when they come from the official sidebar.
        if (engine == "codex" &&
            payload.optJSONObject("sessionListHealth")?.optString("source") != "official_sidebar"
        ) throw IllegalStateException("codex_sidebar_refresh_unavailable")
        // The device ticket is rechecked after the request, after parsing and before the disk
        // write, so a switch of account or device mid-refresh never writes sessions into the new
        // one's cache.
        if (!workDevices.current(ticket)) throw CancellationException()
        val parsed = parseSessions(payload, engine)
        if (!workDevices.current(ticket)) throw CancellationException()
        val visible = parsed.sessions.filter {
            it.sourceDeviceId == workContext.workDeviceId
        }
        val stored = agentSessionCache.store(
            namespace,
            engine,
            parsed.copy(sessions = visible)
        )
        if (!workDevices.current(ticket)) throw CancellationException()
        saveAgentSessionsToDisk(namespace, engine, stored)
        // The stored payload holds only this device's sessions, but includeResult comes from the
        // unfiltered parse.
        return stored.copy(includeResult = parsed.includeResult)
    }

    fun cachedCodexSessionWindow(context: AgentWorkContext? = workDevices.context("codex")): CodexSessionWindow? {
        val actual = context ?: return null
        val ticket = workDevices.ticket()
        // Returns null instead of disk data when the context is stale.
        if (
            actual.accountId != ticket.account.userId ||
            actual.engine != "codex" ||
            actual != workDevices.context("codex")
        ) return null
        return loadAgentSessionWindowFromDisk(actual.cacheNamespace, "codex")
    }

    /** The cached Claude Code session [key] of the current work computer, if listed. */
    fun ccSession(key: String): CCSession? = cachedCCSessions("cc")?.first?.firstOrNull { it.key == key }

    /** True while [work] has no Claude Code session list yet, so the periodic tick should load it. */
    fun currentCCSessionListLoadFailed(work: AgentWorkContext?): Boolean = cachedCCSessions("cc", work) == null

    fun cachedCCSessions(
        engine: String = "cc",
        context: AgentWorkContext? = workDevices.context(engine)
    ): Pair<List<CCSession>, Boolean>? {
        val actual = context ?: return null
        val ticket = workDevices.ticket()
        if (
            actual.accountId != ticket.account.userId ||
            actual.engine != engine ||
            actual != workDevices.context(engine)
        ) return null
        val payload = loadAgentSessionsFromDisk(actual.cacheNamespace, engine)?.payload ?: return null
        // Sessions read from disk carry no live run state.
        return payload.sessions.filter { it.sourceDeviceId == actual.workDeviceId }
            .map { it.copy(live = false, controllable = false) } to false
    }

    suspend fun invalidateAgentSessionCache(engine: String) {
        agentSessionCache.invalidate(agentSessionCacheNamespace(), engine)
        // Both the default namespace and the current context's namespace are dropped for this
        // engine.
        workDevices.context(engine)?.let { agentSessionCache.invalidate(it.cacheNamespace, engine) }
    }

    suspend fun clearAgentSessionCaches() {
        agentSessionCache.clear()
        // apply() writes asynchronously; the in-memory prefs are cleared at once.
        agentSessionPrefs.edit().clear().apply()
        homeSessionPrefs.edit().clear().apply()
    }

    suspend fun renameCCSession(session: CCSession, title: String): CCSession =
        renameAgentSession("cc", session, title)

    suspend fun renameCodexSession(session: CCSession, title: String): CCSession =
        renameAgentSession("codex", session, title)

    suspend fun mutateCodexSession(session: CCSession, action: CodexSidebarAction): CCSession {
        // Actions without a wire value are not server mutations and are rejected here.
        val wire = requireNotNull(action.wireValue) { "codex_sidebar_action_not_mutation" }
        val expected = workDevices.ticket()
        // Captured before the request so cache and disk writes can be skipped if the namespace
        // changes meanwhile.
        val cacheGeneration = agentSessionCacheNamespace()
        val requestId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        // URLEncoder form-encodes spaces as "+", which a path segment would not read as a space,
        // so "a b" must become "a%20b".
        val encodedSessionId = URLEncoder.encode(session.key, "UTF-8").replace("+", "%20")
        val body = JSONObject()
            .put("requestId", requestId)
            .put("action", wire)
        val response = post("/api/v1/codex/sessions/$encodedSessionId/mutation", body, mutationClient, expected.account) as JSONObject
        // The work device or account may have changed while the request was in flight; the reply
        // is then dropped as a cancellation, not reported as an error.
        if (!workDevices.current(expected, false)) throw CancellationException()
        // The reply counts as an acknowledgement only if it echoes this session key and the same
        // wire action.
        if (!response.optBoolean("ok", false) || response.optString("sessionId", "") != session.key || response.optString("action", "") != wire) {
            throw IllegalStateException("codex_sidebar_mutation_no_ack")
        }
        // Apply the mutation locally only after the desktop acknowledged it.
        val mutated = applyCodexSidebarMutation(listOf(session), session.key, action).single()
        val cached = cachedCCSessions("codex")?.first.orEmpty().ifEmpty { listOf(session) }
        val result = agentSessionCache.replace(cacheGeneration, "codex", mutated, cached)
        // Checked again after the in-memory replace, so a stale generation is never written to
        // disk.
        if (cacheGeneration != agentSessionCacheNamespace()) throw CancellationException()
        saveAgentSessionsToDisk(cacheGeneration, "codex", result)
        updateSelectedWorkCache("codex", mutated)
        return mutated
    }

    /** Renames an existing Claude/Codex session and updates the cached session list. */
    private suspend fun renameAgentSession(engine: String, session: CCSession, title: String): CCSession {
        val expected = workDevices.ticket()
        val cacheGeneration = agentSessionCacheNamespace()
        val cleanTitle = normalizeAgentSessionTitle(title)
        val requestId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        // Make sure the session key is available before encrypting the title.
        if (e2eCodec.isEnabled()) e2eKeyStore.ensureSessionKey(this@QuanemexCloudAPI, engine, session.key)
        // "cc" maps to "claude"; every other engine uses "codex".
        val aad = if (engine == "cc") "claude" else "codex"
        // The request id is bound into the encryption, and the same id must be used to decrypt the
        // acknowledged title.
        val encryptedTitle = e2eCodec.encryptRenameTitleStrict(cleanTitle, aad, session.key, requestId)
        val body = JSONObject().put("requestId", requestId).put("title", encryptedTitle).apply {
            // Sent only when a revision is known.
            session.titleRevision?.let { put("expectedTitleRevision", it) }
        }
        val encodedSessionId = URLEncoder.encode(session.key, "UTF-8").replace("+", "%20")
        val response = post("/api/v1/$engine/sessions/$encodedSessionId/title", body, mutationClient, expected.account) as JSONObject
        if (!workDevices.current(expected, false)) throw CancellationException()
        val storedTitle = ccStr(response, "title") ?: throw IllegalStateException("session_rename_no_ack")
        val nameSource = ccStr(response, "nameSource") ?: throw IllegalStateException("session_rename_no_ack")
        if (!response.optBoolean("ok", false) || response.optString("sessionId", "") != session.key) {
            throw IllegalStateException("session_rename_no_ack")
        }
        val acknowledgedTitle = e2eCodec.decryptRenameTitleStrict(storedTitle, aad, session.key, requestId)
        val updated = session.replacingTitle(
            title = acknowledgedTitle,
            source = nameSource,
            revision = ccStr(response, "titleRevision"),
            updatedAt = ccStr(response, "titleUpdatedAt"),
        )
        val cached = cachedCCSessions(engine)?.first.orEmpty().ifEmpty { listOf(session) }
        val result = agentSessionCache.replace(cacheGeneration, engine, updated, cached)
        if (cacheGeneration != agentSessionCacheNamespace()) throw CancellationException()
        saveAgentSessionsToDisk(cacheGeneration, engine, result)
        updateSelectedWorkCache(engine, updated)
        return updated
    }

    private suspend fun updateSelectedWorkCache(engine: String, session: CCSession) {
        // The cache is touched only when the engine's work device is the session's source and the
        // session is already cached.
        val work = workDevices.context(engine)
            ?.takeIf { it.workDeviceId == session.sourceDeviceId }
            ?: return
        val (current) = cachedCCSessions(engine, work) ?: return
        if (current.none { it.key == session.key }) return
        agentSessionCache.invalidate(work.cacheNamespace, engine)
        val updated = agentSessionCache.replace(work.cacheNamespace, engine, session, current)
        agentSessionCache.invalidate(work.cacheNamespace, engine)
        saveAgentSessionsToDisk(work.cacheNamespace, engine, updated, fetchedAtMs = 0L)
    }

    private suspend fun parseSessions(obj: JSONObject, engine: String): AgentSessionPayload {
        val bridgeOnline = obj.optBoolean("bridgeOnline", false)
        val window = if (engine == "codex") CodexSessionWindow.decode(obj.opt("sessionWindow")) else null
        val include = if (engine == "codex") CodexIncludeResult.decode(obj.opt("includeResult")) else null
        val arr = obj.optJSONArray("sessions") ?: JSONArray()
        val sessions = (0 until arr.length()).map { decodeSession(arr.getJSONObject(it)) }
        val protectedFrame = obj.optJSONObject("protectedFrame")
        if (protectedFrame == null) {
            // When protection is required, a plain snapshot without a protected frame is rejected
            // instead of being shown.
            if (prefs.e2eProtectionRequired) throw IllegalStateException("e2e_snapshot_proof_missing")
            val encryptedSessions = sessions.filter {
                E2ECrypto.isEnvelope(it.displayName) || it.summary?.let(E2ECrypto::isEnvelope) == true
            }
            e2eKeyStore.hydrateSessionKeys(
                this,
                engine,
                encryptedSessions.map(CCSession::key)
            )
            return AgentSessionPayload(sessions.map { session ->
                val titleIsEnvelope = E2ECrypto.isEnvelope(session.displayName)
                val summaryIsEnvelope = session.summary?.let(E2ECrypto::isEnvelope) == true
                if (!titleIsEnvelope && !summaryIsEnvelope) return@map session
                // A value that still looks like an envelope after decryption is dropped. The title
                // becomes empty and the summary becomes null.
                session.copy(
                    displayName = e2eCodec.decryptTitle(session.key, session.displayName)
                        ?.takeUnless(E2ECrypto::isEnvelope)
                        .orEmpty(),
                    summary = session.summary?.let { e2eCodec.decryptSummary(session.key, it) }
                        ?.takeUnless(E2ECrypto::isEnvelope)
                )
            }, bridgeOnline, window, include)
        }
        val outerSessions = protectedFrame.optJSONArray("sessions") ?: JSONArray()
        val expectedKeys = (0 until outerSessions.length()).mapNotNull { index ->
            outerSessions.optJSONObject(index)?.optString("sessionId")?.takeUnless(String::isBlank)
        }
        if (expectedKeys.isNotEmpty()) {
            e2eKeyStore.hydrateSessionKeys(this, engine, expectedKeys)
        }
        // Cancellation is rethrown so it is never treated as a failed open and retried.
        val opened = try {
            E2EProtectedFrame.openInbound(protectedFrame, engine, e2eKeyStore, prefs.e2eProtectionRequired)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (initial: Exception) {
            // Without session ids there is nothing to hydrate, so a retry would only repeat the
            // same failure.
            if (expectedKeys.isEmpty()) throw initial
            // The retry hydrates again without requiring the protection proof, then opens the
            // frame once more.
            e2eKeyStore.hydrateSessionKeys(this, engine, expectedKeys)
            E2EProtectedFrame.openInbound(protectedFrame, engine, e2eKeyStore, prefs.e2eProtectionRequired)
        }
        val protectedSessions = opened.optJSONArray("sessions")
            ?: throw IllegalStateException("e2e_snapshot_malformed")
        // The live flag and termId always come from the outer session with the same key.
        // sourceDeviceId prefers the protected item.
        val asyncFields = sessions.associateBy(CCSession::key)
        val validated = LinkedHashMap<String, CCSession>()
        val sourceKeys = ArrayList<String>()
        for (index in 0 until protectedSessions.length()) {
            val item = protectedSessions.optJSONObject(index)
                ?: throw IllegalStateException("e2e_snapshot_malformed")
            val key = item.optString("sessionId")
            // The fields only have to be present. Empty values are accepted.
            if (key.isBlank() || !item.has("status") || !item.has("cwd") || !item.has("projectPath")) {
                throw IllegalStateException("e2e_snapshot_malformed")
            }
            sourceKeys.add(key)
            val previous = asyncFields[key]
            val title = item.optString("title").trim()
            validated[key] = decodeSession(item).copy(
                // A blank title falls back to the start of the session id.
                displayName = title.ifBlank { key.take(8) },
                live = previous?.live ?: false,
                termId = previous?.termId,
                sourceDeviceId = ccStr(item, "sourceDeviceId") ?: previous?.sourceDeviceId
            )
        }
        // The protected snapshot must list exactly the outer sessions, in the same order.
        val outerKeys = sessions.map(CCSession::key)
        // Comparing the key lists rejects any reordering, missing or extra entry. The size check
        // also catches duplicate ids, because the map keeps only one session per key while the
        // lists still match.
        if (sourceKeys != outerKeys || validated.size != sessions.size) {
            throw IllegalStateException("e2e_snapshot_malformed")
        }
        // Every key resolves here, because the check above proved the keys match the outer list.
        return AgentSessionPayload(outerKeys.map(validated::getValue), bridgeOnline, window, include)
    }

    /**
     * JSONObject.isNull is true for both absent and null keys, so either gives null for
     * pinnedPosition, projectPosition and hasUnreadTurn.
     */
    private fun decodeSession(json: JSONObject): CCSession {
        return CCSession(
            key = json.optString("key", json.optString("sessionId", "")),
            displayName = json.optString("displayName", json.optString("title", "")),
            status = json.optString("status", "idle"),
            cwd = json.optString("cwd", ""),
            projectPath = json.optString("projectPath", ""),
            totalMessages = json.optInt("totalMessages", 0),
            updatedAt = ccStr(json, "updatedAt", "lastActiveAt"),
            sourceDeviceId = ccStr(json, "sourceDeviceId", "source_device_id"),
            nameSource = ccStr(json, "nameSource"),
            live = json.optBoolean("live", false),
            controllable = json.optBoolean("controllable", false),
            termId = ccStr(json, "termId"),
            origin = ccStr(json, "origin"),
            openIn = ccStr(json, "openIn"),
            appChat = json.optBoolean("appChat", false),
            titleRevision = ccStr(json, "titleRevision"),
            titleUpdatedAt = ccStr(json, "titleUpdatedAt"),
            pinned = json.optBoolean("pinned", false),
            pinnedPosition = if (json.isNull("pinnedPosition")) null else json.optInt("pinnedPosition"),
            projectId = ccStr(json, "projectId"),
            projectRoot = ccStr(json, "projectRoot"),
            projectPosition = if (json.isNull("projectPosition")) null else json.optInt("projectPosition"),
            projectPinned = json.optBoolean("projectPinned", false),
            recencyAt = ccStr(json, "recencyAt"),
            hasUnreadTurn = if (json.isNull("hasUnreadTurn")) null else json.optBoolean("hasUnreadTurn"),
            activeFlags = json.optJSONArray("activeFlags")?.stringList()?.filter(String::isNotBlank),
            gitBranch = ccStr(json, "gitBranch"),
            archived = json.optBoolean("archived", false),
            sidebarProjectionFields = SIDEBAR_PROJECTION_FIELDS.filterTo(linkedSetOf()) { json.has(it) },
            summary = ccStr(json, "summary"),
            lastAgentMessageAt = ccStr(json, "lastAgentMessageAt"),
            source = ccStr(json, "source"),
        )
    }

    private fun loadAgentSessionsFromDisk(namespace: String, engine: String): DiskAgentSessionPayload? {
        // Any read or JSON error yields null here, which sends the load down the legacy fallback
        // path instead of throwing.
        val disk = runCatching {
            val prefs = agentSessionPrefs
            val raw = prefs.getString(agentSessionDiskKey(namespace, engine), null) ?: return@runCatching null
            val obj = JSONObject(raw)
            // A payload without a "sessions" array loads as an empty list.
            val arr = obj.optJSONArray("sessions") ?: JSONArray()
            DiskAgentSessionPayload(
                payload = AgentSessionPayload(
                    sessions = (0 until arr.length()).map { decodeSession(arr.getJSONObject(it)) },
                    bridgeOnline = obj.optBoolean("bridgeOnline", false),
                    sessionWindow = loadAgentSessionWindowFromDisk(namespace, engine),
                ),
                fetchedAtMs = obj.optLong("fetchedAtMs", 0L),
            )
        }.getOrNull()
        // Legacy cards are tried only when nothing usable was cached: no or unreadable entry, or
        // an offline entry with no sessions. Namespaces containing "|" never fall back to them.
        if ((disk == null || (!disk.payload.bridgeOnline && disk.payload.sessions.isEmpty())) &&
            !namespace.contains("|")
        ) {
            val legacySessions = migrateLegacyHomeSessionCards(namespace, engine)
            if (legacySessions.isNotEmpty()) {
                // A fetchedAtMs of 0 marks these cards as never fetched, as does a missing
                // fetchedAtMs on disk.
                return DiskAgentSessionPayload(
                    payload = AgentSessionPayload(
                        sessions = legacySessions,
                        bridgeOnline = false,
                    ),
                    fetchedAtMs = 0L,
                )
            }
        }
        return disk
    }

    /** Seeds the per-namespace home session card cache from the legacy per-engine key once,
     * then marks it migrated, removes the legacy key and afterwards reads only the new key. */
    private fun migrateLegacyHomeSessionCards(namespace: String, engine: String): List<CCSession> {
        // For example, namespace "u1" and engine "cc" give "belmevo_home_session_cards_u1_cc",
        // read from the legacy key "belmevo_home_session_cards_cc".
        val newKey = "belmevo_home_session_cards_${namespace}_$engine"
        val legacyKey = "belmevo_home_session_cards_$engine"
        val migratedKey = "agent_session_cache_migrated_${namespace}_$engine"
        val prefs = homeSessionPrefs
        val migrated = prefs.getBoolean(migratedKey, false)
        // Once the migrated flag is set, the legacy key is never read again and only the new key's
        // cards are passed in.
        val migratedSessions = selectAgentSessionMigration(
            decodeHomeSessionCards(prefs.getString(newKey, null)),
            if (migrated) emptyList() else decodeHomeSessionCards(prefs.getString(legacyKey, null)),
            migrated,
        )
        if (!migrated) {
            val persisted = JSONArray().also { arr ->
                migratedSessions.forEach { arr.put(encodeSession(it)) }
            }
            // The new cards, the migrated flag and the legacy key removal go in one editor, so
            // they are committed together.
            prefs.edit()
                .putString(newKey, persisted.toString())
                .putBoolean(migratedKey, true)
                .remove(legacyKey)
                .apply()
        }
        return migratedSessions
    }

    /**
     * A missing or malformed value yields an empty list rather than an exception.
     */
    private fun decodeHomeSessionCards(raw: String?): List<CCSession> = runCatching {
        if (raw == null) return@runCatching emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).map { decodeSession(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    /**
     * Caches the agent-session list and its session window on disk. No-op for the signed-out
     * sentinel namespace.
     */
    private fun saveAgentSessionsToDisk(
        namespace: String,
        engine: String,
        payload: AgentSessionPayload,
        fetchedAtMs: Long = System.currentTimeMillis(),
    ) {
        // The signed-out sentinel namespace never gets a disk entry, so its sessions are not
        // reloaded later.
        if (namespace == "__signed_out__") return
        runCatching {
            val arr = JSONArray().also { jsonArray ->
                payload.sessions.forEach { jsonArray.put(encodeSession(it)) }
            }
            val obj = JSONObject()
                .put("fetchedAtMs", fetchedAtMs)
                .put("bridgeOnline", payload.bridgeOnline)
                .put("sessions", arr)
            val prefs = agentSessionPrefs
            val windowKey = agentSessionWindowDiskKey(namespace, engine)
            // When the payload has no session window, the stored window is removed, so an older
            // window is not loaded with newer sessions.
            prefs.edit()
                .putString(agentSessionDiskKey(namespace, engine), obj.toString())
                .also { e ->
                    payload.sessionWindow?.let { window ->
                        e.putString(windowKey, window.encode().toString())
                    } ?: e.remove(windowKey)
                }
                .apply()
        }.onFailure { error ->
            Log.w("QuanemexCloudAPI", "saveAgentSessionsToDisk: ${error.message}")
        }
    }

    private fun encodeSession(session: CCSession): JSONObject = JSONObject().apply {
        put("key", session.key)
        put("displayName", session.displayName)
        put("status", session.status)
        put("cwd", session.cwd)
        put("projectPath", session.projectPath)
        put("totalMessages", session.totalMessages)
        session.updatedAt?.let { put("updatedAt", it) }
        session.sourceDeviceId?.let { put("sourceDeviceId", it) }
        session.nameSource?.let { put("nameSource", it) }
        put("live", session.live)
        put("controllable", session.controllable)
        session.termId?.let { put("termId", it) }
        session.origin?.let { put("origin", it) }
        session.openIn?.let { put("openIn", it) }
        put("appChat", session.appChat)
        session.titleRevision?.let { put("titleRevision", it) }
        session.titleUpdatedAt?.let { put("titleUpdatedAt", it) }
        // Sidebar/list fields are written only when they were present in the decoded JSON
        // or hold a non-default value.
        if (session.shouldWriteSidebarProjectionField("pinned") || session.pinned) {
            put("pinned", session.pinned)
        }
        if (session.shouldWriteSidebarProjectionField("pinnedPosition") || session.pinnedPosition != null) {
            // An explicit null is written as JSON null, so the key stays present. On reload
            // decodeSession maps it back to null and records the field again in
            // sidebarProjectionFields.
            put("pinnedPosition", session.pinnedPosition ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("projectId") || session.projectId != null) {
            put("projectId", session.projectId ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("projectRoot") || session.projectRoot != null) {
            put("projectRoot", session.projectRoot ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("projectPosition") || session.projectPosition != null) {
            put("projectPosition", session.projectPosition ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("projectPinned") || session.projectPinned) {
            put("projectPinned", session.projectPinned)
        }
        if (session.shouldWriteSidebarProjectionField("recencyAt") || session.recencyAt != null) {
            put("recencyAt", session.recencyAt ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("hasUnreadTurn") || session.hasUnreadTurn != null) {
            put("hasUnreadTurn", session.hasUnreadTurn ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("activeFlags") || session.activeFlags != null) {
            put("activeFlags", session.activeFlags?.let { JSONArray(it) } ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("gitBranch") || session.gitBranch != null) {
            put("gitBranch", session.gitBranch ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("archived") || session.archived) {
            put("archived", session.archived)
        }
        session.summary?.let { put("summary", it) }
        session.lastAgentMessageAt?.let { put("lastAgentMessageAt", it) }
        session.source?.let { put("source", it) }
    }

    /**
     * A session with no tracked set counts as having no decoded sidebar fields.
     */
    private fun CCSession.shouldWriteSidebarProjectionField(field: String): Boolean =
        sidebarProjectionFields?.contains(field) == true

    private fun agentSessionWindowDiskKey(namespace: String, engine: String): String =
        "${agentSessionDiskKey(namespace, engine)}_window"

    private fun loadAgentSessionWindowFromDisk(namespace: String, engine: String): CodexSessionWindow? {
        // Only "codex" has a session window, so other engines get null even if a window key
        // exists.
        if (engine != "codex") return null
        return runCatching {
            val prefs = agentSessionPrefs
            val raw = prefs.getString(agentSessionWindowDiskKey(namespace, engine), null) ?: return@runCatching null
            CodexSessionWindow.decode(JSONObject(raw))
        }.getOrNull()
    }

    /**
     * For example, namespace "u1" and engine "codex" give "agent_sessions_u1_codex", with the
     * window stored under "agent_sessions_u1_codex_window".
     */
    private fun agentSessionDiskKey(namespace: String, engine: String): String {
        return "agent_sessions_${namespace}_$engine"
    }

    suspend fun getCCStatus(engine: String = "cc"): Boolean {
        return getCCStatusInfo(engine).bridgeOnline
    }

    // ── CC Bridge (Desktop CC control) ──

    suspend fun getCCStatusInfo(
        engine: String = "cc",
        context: AgentWorkContext? = null,
    ): CCBridgeStatusInfo {
        // The ticket is taken before the request so that a reply arriving after a device or
        // account switch can be recognised as stale.
        val generation = workDevices.ticket()
        val path = context?.path("/api/v1/$engine/status") ?: "/api/v1/$engine/status"
        val json = get(path, httpClient = probeClient, account = generation.account)
        // A stale reply is dropped as a cancellation, so its bridge epoch and status are never
        // applied to the newer device.
        if (!workDevices.current(generation, context != null)) {
            throw CancellationException()
        }
        e2eKeyStore.noteBridgeEpoch(engine, json.optString("e2eBridgeEpoch"))
        return CCBridgeStatusInfo(
            bridgeOnline = json.optBoolean("bridgeOnline", false),
            desktopAlive = if (json.has("desktopAlive") && !json.isNull("desktopAlive")) json.optBoolean("desktopAlive") else null,
            sessionListHealth = decodeCodexSessionListHealth(
                json.optJSONObject("sessionListHealth")
            ),
        )
    }

    suspend fun getCCTranscript(sessionId: String, engine: String = "cc"): List<CCEntry> {
        return getCCTranscriptSlice(sessionId, engine = engine).entries
    }

    suspend fun getCCTranscriptSlice(
        sessionId: String,
        fromIndex: Int = 0,
        engine: String = "cc",
        tail: Int? = null,
        tailTurns: Int? = null,
        limit: Int? = null,
        parentSessionId: String? = null,
        preferTail: Boolean = false,
        maxBytes: Int = 24576,
    ): CCTranscriptSlice {
        val encodedSession = URLEncoder.encode(sessionId, "UTF-8")
        // A fresh id for each call must be echoed inside the protected payload, which ties the
        // reply to this request.
        val requestId = UUID.randomUUID().toString().lowercase()
        val query = buildString {
            if (engine == "codex" && parentSessionId == null) {
                // Only top-level codex transcripts send a byte budget, clamped to 24576..196608,
                // so 1000 becomes 24576 and 500000 becomes 196608.
                append("&maxBytes=")
                    .append(maxBytes.coerceIn(24576, 196608))
                    .append("&preferTail=")
                    .append(preferTail)
                append("&questionReplies=true")
            }
            when {
                tailTurns != null -> {
                    append("&tailTurns=").append(tailTurns.coerceAtLeast(0))
                    if (limit != null) append("&limit=").append(limit.coerceAtLeast(0))
                }
                tail != null -> {
                    append("&tail=").append(tail.coerceAtLeast(0))
                }
                else -> {
                    // An index of 0 is the server default, so it is left out.
                    if (fromIndex > 0) append("&fromIndex=").append(fromIndex)
                    if (limit != null) append("&limit=").append(limit.coerceAtLeast(0))
                }
            }
        }
        val path = if (engine == "codex" && parentSessionId != null) {
            "/api/v1/codex/subagent/transcript?parentSessionId=" +
                URLEncoder.encode(parentSessionId, "UTF-8") +
                "&sessionId=$encodedSession&requestId=$requestId$query"
        } else {
            "/api/v1/$engine/transcript?sessionId=$encodedSession&requestId=$requestId$query"
        }
        val raw = get(path, httpClient = agentTranscriptClient)
        val protectedFrame = raw.optJSONObject("protectedFrame")
        val json = if (protectedFrame == null) {
            // When protection is required, a plain reply is refused rather than trusted.
            if (prefs.e2eProtectionRequired) {
                throw IllegalStateException("e2e_transcript_proof_missing")
            }
            raw
        } else {
            // The session key must be in place before the frame is opened.
            e2eKeyStore.ensureSessionKey(this, engine, sessionId)
            E2EProtectedFrame.openInbound(
                protectedFrame,
                engine,
                e2eKeyStore,
                prefs.e2eProtectionRequired,
            ).also { payload ->
                if (payload.optString("sessionId") != sessionId ||
                    payload.optString("requestId") != requestId
                ) {
                    throw IllegalStateException("e2e_transcript_proof_mismatch")
                }
            }
        }
        // This check applies to both plain and protected replies.
        if (parentSessionId != null &&
            json.optString("parentSessionId") != parentSessionId
        ) {
            throw IllegalStateException("e2e_subagent_parent_mismatch")
        }
        val entriesJson = json.optJSONArray("entries") ?: JSONArray()
        // Without a total, it is derived from the slice end, so startIndex 40 with 10 entries
        // gives 50.
        val total = if (json.has("total")) {
            json.optInt("total")
        } else {
            json.optInt("startIndex", fromIndex) + entriesJson.length()
        }
        val observationJson = json.optJSONObject("observation")?.toString()
        // Size is measured on the raw reply, still framed if protected, and re-serialized. Other
        // engines report 0.
        val responseBytes = if (engine == "codex") raw.toString().toByteArray(Charsets.UTF_8).size else 0
        return CCTranscriptSlice(
            entries = decodeEntries(entriesJson),
            startIndex = json.optInt("startIndex", fromIndex),
            total = total,
            responseBytes = responseBytes,
            observationJson = observationJson,
            notFound = transcriptSliceNotFound(
                entriesJson.length(),
                total,
                json.optBoolean("notFound", false),
                raw.optBoolean("notFound", false),
            ),
        )
    }

    /** Directory listing on the desktop host, optionally aimed at the bridge of one source device. */
    suspend fun ccListDir(
        path: String? = null,
        engine: String = "cc",
        sourceDeviceId: String? = null,
    ): CCDirListing {
        val query = buildList {
            if (!path.isNullOrEmpty()) add("path=${URLEncoder.encode(path, "UTF-8")}")
            if (!sourceDeviceId.isNullOrEmpty()) {
                add("sourceDeviceId=${URLEncoder.encode(sourceDeviceId, "UTF-8")}")
            }
        }.joinToString("&")
        val suffix = if (query.isEmpty()) "" else "?$query"
        val json = get("/api/v1/$engine/listdir$suffix")
        // Only grok surfaces an error field, and an empty message is ignored.
        if (engine == "grok" && !json.isNull("error")) {
            json.optString("error").takeIf { it.isNotEmpty() }?.let { throw IOException(it) }
        }
        val entriesArr = json.optJSONArray("entries") ?: JSONArray()
        val entries = (0 until entriesArr.length()).map { i ->
            val o = entriesArr.getJSONObject(i)
            CCDirEntry(name = o.optString("name", ""), path = o.optString("path", ""))
        }
        return CCDirListing(
            path = json.optString("path", ""),
            parent = if (json.isNull("parent")) null else json.optString("parent", null),
            entries = entries,
        )
    }

    // With E2E protection required, "new" sessions must go through the atomic create-turn call.
    suspend fun ccAttach(sessionId: String, cwd: String, previousSessionId: String? = null, engine: String = "cc"): CcAttachResult {
        // This throws before any frame is built or sent, so no "new" attach request ever goes out
        // while E2E is required.
        if (prefs.e2eProtectionRequired && sessionId == "new") error("codex_atomic_create_required")
        val frame = JSONObject().apply {
            put("type", "cc_attach")
            put("sessionId", sessionId)
            put("cwd", cwd)
            previousSessionId?.let { put("previousSessionId", it) }
        }
        val body = e2eSealFrame(frame, mapOf("cwd" to E2EProtectedFrame.Encoding.TEXT), sessionId, engine)
            .let(::e2eHttpBody)
        val resp = try {
            post("/api/v1/$engine/attach", body)
        } catch (e: Exception) {
            // The offline case is detected only by "HTTP 503" in the exception message. Every
            // other failure is rethrown unchanged.
            if (e.message?.contains("HTTP 503") == true) throw CCBridgeOfflineException()
            throw e
        }
        // Parse the `createdSessionId` field from the Hub response so the caller can observe
        // a server-created sessionId.
        val createdSessionId = if (!resp.isNull("createdSessionId")) resp.optString("createdSessionId") else null
        // A missing e2eKeyReady field counts as ready. Only a field that is present and not true
        // (or a "true" string) gives false.
        val e2eKeyReady = !resp.has("e2eKeyReady") || resp.optBoolean("e2eKeyReady", false)
        return CcAttachResult(createdSessionId = createdSessionId, e2eKeyReady = e2eKeyReady)
    }

    suspend fun codexCreateTurn(
        intentId: String,
        cwd: String,
        content: String,
        previousSessionId: String? = null,
        approvalMode: String? = null,
        effort: String? = null,
        model: String? = null,
        serviceTier: String? = null,
        preferredMachineId: String? = null,
        e2eBootstrapVersion: Int? = null,
        keyEpoch: Int? = null,
        wrappedCek: String? = null,
        sourceDeviceId: String? = null,
        onHandoff: (() -> Unit)? = null,
    ): CodexCreateTurnResult {
        // Provisional session id scoped to the intent.
        val clientSessionId = "new:$intentId"
        val frame = JSONObject().apply {
            put("type", "cc_create_turn")
            put("provisionalSessionId", clientSessionId)
            put("intentId", intentId)
            put("cwd", cwd)
            put("content", content)
            previousSessionId?.let { put("previousSessionId", it) }
            approvalMode?.let { put("approvalMode", it) }
            effort?.let { put("effort", it) }
            // An empty model string is left out of the frame, like a null one.
            model?.takeIf { it.isNotEmpty() }?.let { put("model", it) }
            serviceTier?.let { put("serviceTier", it) }
            preferredMachineId?.let { put("preferredMachineId", it) }
            e2eBootstrapVersion?.let { put("e2eBootstrapVersion", it) }
            keyEpoch?.let { put("keyEpoch", it) }
            wrappedCek?.let { put("wrappedCek", it) }
            if (!sourceDeviceId.isNullOrEmpty()) put("deviceId", sourceDeviceId)
        }
        val body = e2eSealFrame(
            frame,
            mapOf(
                "cwd" to E2EProtectedFrame.Encoding.TEXT,
                "content" to E2EProtectedFrame.Encoding.TEXT,
                "approvalMode" to E2EProtectedFrame.Encoding.TEXT,
                "effort" to E2EProtectedFrame.Encoding.TEXT,
                "model" to E2EProtectedFrame.Encoding.TEXT,
                "serviceTier" to E2EProtectedFrame.Encoding.TEXT,
            ),
            clientSessionId,
            "codex",
        ).let(::e2eHttpBody)
        val resp = post("/api/v1/codex/create-turn", body, onHandoff = onHandoff)
        val intentObj = resp.optJSONObject("intent")
        val responseIntentId = resp.optString("intentId", intentId)
        // Without an "intent" object, state falls back to "unknown", safeToRetry to false and
        // deliveryOwner to "cloud".
        val intentState = intentObj?.optString("state", "unknown") ?: "unknown"
        val safeToRetry = intentObj?.optBoolean("safeToRetry", false) ?: false
        val deliveryError = if (resp.isNull("deliveryError")) null else resp.optString("deliveryError")
        // hasDelivered lets the decision tell an absent "delivered" field apart from an explicit
        // false, which optBoolean alone would merge.
        val deliveryDecision =
            codexSendReceiptDecision(
                intentId = responseIntentId,
                deliveredPresent = resp.has("delivered"),
                delivered = resp.optBoolean("delivered", false),
                cloudQueued = resp.optBoolean("cloudQueued", false),
                deliveryPending = resp.optBoolean("deliveryPending", false),
                state = intentState,
                deliveryError = deliveryError,
                safeToRetry = safeToRetry,
                queued = resp.optBoolean("queued", false),
            )
        return CodexCreateTurnResult(
            intentId = responseIntentId,
            createdSessionId = if (resp.isNull("createdSessionId")) null else resp.optString("createdSessionId"),
            delivered = resp.optBoolean("delivered", false),
            cloudQueued = resp.optBoolean("cloudQueued", false),
            deliveryPending = resp.optBoolean("deliveryPending", false),
            state = intentState,
            deliveryOwner = intentObj?.optString("deliveryOwner", "cloud") ?: "cloud",
            safeToRetry = safeToRetry,
            receiptDecision = deliveryDecision,
        )
    }

    suspend fun codexIntentStatus(intentId: String): CodexIntentStatus {
        // URLEncoder applies form encoding, so a space becomes "+" in the path segment.
        val encoded = URLEncoder.encode(intentId, "UTF-8")
        val resp = get("/api/v1/codex/intents/$encoded")
        // A missing "intent" object yields all defaults rather than an error.
        val intent = resp.optJSONObject("intent") ?: JSONObject()
        return CodexIntentStatus(
            intentId = intent.optString("intentId", intentId),
            threadId = intent.optString("threadId", ""),
            state = intent.optString("state", "unknown"),
            deliveryOwner = intent.optString("deliveryOwner", "cloud"),
            failureCode = if (intent.isNull("failureCode")) null else intent.optString("failureCode"),
            safeToRetry = intent.optBoolean("safeToRetry", false),
        )
    }

    /**
     * safeToRetry is the client-side hint; serverSafeToRetry is the raw server flag, null when the
     * server sent none.
     */
    class CCSendUndeliveredException(
        val reason: String,
        val safeToRetry: Boolean = false,
        val serverSafeToRetry: Boolean? = null,
    ) : Exception(reason)

    suspend fun ccSend(
        sessionId: String,
        content: String,
        engine: String = "cc",
        cwd: String? = null,
        intentId: String? = null,
        clientRequestId: String? = null,
        onHandoff: (() -> Unit)? = null,
    ): CcSendResult {
        /**
         * Precedence is clientRequestId, then intentId, then a fresh lowercase UUID, so a retry
         * that passes the same id reuses the same requestId.
         */
        val requestId = clientRequestId ?: intentId ?: UUID.randomUUID().toString().lowercase()
        val body = JSONObject().apply {
            put("type", "cc_send")
            put("sessionId", sessionId)
            put("requestId", requestId)
            put("content", content)
            cwd?.let { put("cwd", it) }
            intentId?.let { put("intentId", it) }
        }
        val protectedEncodings = mapOf(
            "content" to E2EProtectedFrame.Encoding.TEXT,
            "cwd" to E2EProtectedFrame.Encoding.TEXT,
        )
        val frame = e2eSealFrame(
            frame = body,
            protectedFields = protectedEncodings,
            sessionId = sessionId,
            engine = engine,
        )
        val result = try {
            post("/api/v1/$engine/send", e2eHttpBody(frame), onHandoff = onHandoff) as JSONObject
        } catch (e: Exception) {
            // Map transport failures to session-not-found or bridge-offline errors where they apply.
            val msg = e.message ?: ""
            // A codex session-not-found is reported as undelivered and retryable.
            if (engine == "codex" && codexSendSessionNotFound(e.message)) {
                throw CCSendUndeliveredException("session_not_found", safeToRetry = true)
            }
            // "cc" relies on isCCOfflineAdmission, while other engines treat any message
            // containing "HTTP 503" as the bridge being offline.
            if ((engine == "cc" && isCCOfflineAdmission(e)) ||
                (engine != "cc" && msg.contains("HTTP 503"))
            ) {
                throw CCBridgeOfflineException()
            }
            throw e
        }
        val cloudQueued = result.optBoolean("cloudQueued", false)
        val intentState = result.optJSONObject("intent")?.optString("state", null)
        /**
         * The isNull check turns a JSON null into Kotlin null instead of letting optString coerce
         * it to text.
         */
        val deliveryError = if (result.isNull("deliveryError")) null else result.optString("deliveryError", null)
        /**
         * This stays null when the field is absent or JSON null, so "no opinion" is kept apart
         * from an explicit false.
         */
        val safeToRetry = if (result.has("safeToRetry") && !result.isNull("safeToRetry")) {
            result.getBoolean("safeToRetry")
        } else {
            null
        }
        /**
         * For "cc" the hint comes from the delivery error plus the server flag; other engines read
         * intent.safeToRetry and default to false.
         */
        val safeToRetryHint = if (engine == "cc") {
            ccPermitsDeliveryRetry(deliveryError, safeToRetry)
        } else {
            result.optJSONObject("intent")?.optBoolean("safeToRetry", false) ?: false
        }
        val deliveryUnconfirmed = codexSendIsUnconfirmed(
            state = intentState,
            deliveryError = deliveryError,
        )
        val decision = codexSendReceiptDecision(
            intentId = result.optString("requestId", requestId),
            deliveredPresent = result.has("delivered"),
            delivered = result.optBoolean("delivered", false),
            cloudQueued = cloudQueued,
            deliveryPending = result.optBoolean("deliveryPending", false),
            state = intentState,
            deliveryError = deliveryError,
            safeToRetry = safeToRetryHint,
            queued = result.optBoolean("queued", false),
        )

        /**
         * An explicit rejection throws instead of returning a result; the reason falls back to
         * "delivery_failed".
         */
        if (ccSendWasExplicitlyRejected(
                cloudQueued = cloudQueued,
                deliveredPresent = result.has("delivered"),
                delivered = result.optBoolean("delivered", false),
                state = intentState,
                deliveryError = deliveryError,
            )
        ) {
            throw CCSendUndeliveredException(
                reason = result.optString("deliveryError", "delivery_failed"),
                safeToRetry = safeToRetryHint,
                serverSafeToRetry = safeToRetry,
            )
        }

        return CcSendResult(
            result.optString("requestId", ""),
            cloudQueued,
            ccSendWasExplicitlyConfirmed(
                deliveredPresent = result.has("delivered"),
                delivered = result.optBoolean("delivered", false),
            ),
            intentState,
            safeToRetryHint,
            deliveryUnconfirmed,
            decision,
            safeToRetry,
        )
    }

    suspend fun ccAnswer(
        sessionId: String,
        controlRequestId: String,
        originalInput: JSONObject,
        answers: Map<String, Any>,
        engine: String = "cc",
    ) {
        val answersJSON = JSONObject().apply {
            // List values become JSONArray; all other values are stored as given.
            answers.forEach { (key, value) -> put(key, if (value is List<*>) JSONArray(value) else value) }
        }
        // Round-tripping through a string copies originalInput, so adding "answers" leaves the
        // caller's object unchanged.
        val updatedInput = JSONObject(originalInput.toString()).apply {
            put("answers", answersJSON)
        }
        val body = JSONObject().apply {
            put("type", "cc_answer")
            put("sessionId", sessionId)
            put("controlRequestId", controlRequestId)
            put("updatedInput", updatedInput)
        }
        val protectedEncodings = mapOf(
            "updatedInput" to E2EProtectedFrame.Encoding.JSON,
        )
        val frame = e2eSealFrame(
            frame = body,
            protectedFields = protectedEncodings,
            sessionId = sessionId,
            engine = engine,
        )
        try {
            post("/api/v1/$engine/answer", e2eHttpBody(frame)) as JSONObject
        } catch (e: Exception) {
            // Only an "HTTP 503" message maps to bridge offline here, whatever the engine.
            if (e.message?.contains("HTTP 503") == true) throw CCBridgeOfflineException()
            throw e
        }
    }

    suspend fun ccDeny(sessionId: String, controlRequestId: String, message: String, engine: String) {
        val frame = JSONObject()
        frame.put("type", "cc_deny")
        frame.put("sessionId", sessionId)
        frame.put("controlRequestId", controlRequestId)
        frame.put("message", message)
        val path = "/api/v1/$engine/deny"
        // The deny message is end-to-end protected as text
        val sealed = e2eSealFrame(
            frame,
            mapOf("message" to E2EProtectedFrame.Encoding.TEXT),
            sessionId,
            engine,
        )
        post(path, e2eHttpBody(sealed))
    }

    suspend fun codexRespondControl(
        sessionId: String,
        controlRequestId: String,
        idempotencyKey: String,
        action: String,
        response: JSONObject? = null,
        message: String? = null,
        routeEvidence: JSONObject? = null,
    ): CodexControlSubmitResult {
        val isAnswer = action == "answer"
        val frame = JSONObject()
        // Any action other than "answer" is sent as a deny.
        frame.put("type", if (isAnswer) "cc_answer" else "cc_deny")
        frame.put("sessionId", sessionId)
        frame.put("controlRequestId", controlRequestId)
        // The idempotency key travels as responseId, so a resubmitted response carries the same
        // id.
        frame.put("responseId", idempotencyKey)
        if (isAnswer) {
            // A missing response is sent as an empty object, not omitted.
            frame.put("updatedInput", response ?: JSONObject())
        } else {
            frame.put("message", message ?: "Denied from phone")
        }
        if (routeEvidence != null) {
            frame.put("routeEvidence", routeEvidence)
        }
        // Only the answer payload or the deny message is end-to-end protected
        val protectedFields = if (isAnswer) {
            mapOf("updatedInput" to E2EProtectedFrame.Encoding.JSON)
        } else {
            mapOf("message" to E2EProtectedFrame.Encoding.TEXT)
        }
        val sealed = e2eSealFrame(frame, protectedFields, sessionId, "codex")
        val result = post("/api/v1/codex/control/respond", e2eHttpBody(sealed))
        val ok = result.optBoolean("ok", false)
        val status = result.optString("status", "unknown")
        // The isNull check keeps a JSON null error from becoming the literal string "null".
        val error = if (!result.isNull("error")) result.optString("error", null) else null
        return CodexControlSubmitResult(ok, status, error)
    }

    suspend fun getCodexPendingControls(sessionId: String): List<CodexPendingControl> {
        // Form-encoding keeps characters such as & or = in the session id from breaking the query.
        val encodedSessionId = URLEncoder.encode(sessionId, "UTF-8")
        val response = get("/api/v1/codex/control/pending?sessionId=$encodedSessionId")
        val controls = response.optJSONArray("controls")
            ?: error("Incomplete Codex controls snapshot")
        // Any malformed entry throws and discards the whole list, so callers never get a partial
        // snapshot.
        return (0 until controls.length()).map { index ->
            val control = controls.optJSONObject(index) ?: error("Invalid Codex control")
            val controlRequestId = control.optString("controlRequestId", "")
            val state = control.optString("state", "")
            var payload = control.optJSONObject("displayPayload")
                ?: error("Missing Codex control payload")
            val protectedFrame = payload.optJSONObject("protectedFrame")
            // A frame that fails to open is treated as missing
            val decrypted = protectedFrame?.let { frame ->
                runCatching {
                    E2EProtectedFrame.openInbound(frame, "codex", e2eKeyStore, prefs.e2eProtectionRequired)
                }.getOrNull()
            }
            // Any protected frame that fails to open or verify aborts the whole snapshot, so the
            // plaintext display payload is never used in its place.
            if (payload.has("protectedFrame") && decrypted == null) {
                error("Cannot decrypt Codex controls snapshot")
            }
            if (payload.has("protectedFrame")) {
                // The decrypted "input" object replaces the display payload, so callers see only
                // the opened content when a frame was present.
                payload = decrypted?.optJSONObject("input")
                    ?: error("Missing decrypted Codex control payload")
            }
            // Prefer the decrypted route evidence; otherwise build it from the plain control fields
            val routeEvidence = decrypted?.optJSONObject("routeEvidence") ?: run {
                val fallback = JSONObject()
                control.optString("runtimeId").takeIf { it.isNotBlank() }
                    ?.let { fallback.put("runtimeId", it) }
                control.optString("executionLeaseId").takeIf { it.isNotBlank() }
                    ?.let { fallback.put("executionLeaseId", it) }
                if (control.has("connectionEpoch")) {
                    // A present epoch is always copied, even 0, and optInt gives 0 for a
                    // non-numeric value.
                    fallback.put("connectionEpoch", control.optInt("connectionEpoch"))
                }
                // With no runtime, lease or epoch fields, route evidence is null instead of an
                // empty object.
                fallback.takeIf { it.length() > 0 }
            }
            if (controlRequestId.isNotEmpty() && state.isNotEmpty()) {
                CodexPendingControl(controlRequestId, state, payload, routeEvidence)
            } else {
                error("Invalid Codex control identity")
            }
        }
    }

    suspend fun ccAnswerAskUser(
        requestId: String,
        answers: Map<String, String>?,
        dismissed: Boolean = false,
        engine: String = "cc",
    ): Boolean {
        val body = JSONObject()
        body.put("requestId", requestId)
        // A dismissal sends no answers; null answers otherwise become an empty object.
        if (dismissed) {
            body.put("dismissed", true)
        } else {
            val answersJson = JSONObject()
            answers?.forEach { (key, value) -> answersJson.put(key, value) }
            body.put("answers", answersJson)
        }
        val response = post("/api/v1/$engine/ask-user/answer", body)
        // A reply without "matched" counts as unmatched.
        return response.optBoolean("matched", false)
    }

    suspend fun ccTermPromptAnswer(termId: String, sessionId: String, promptId: String, optionIndex: Int, engine: String = "cc") {
        val body = JSONObject().apply {
            put("type", "cc_term_prompt_answer")
            put("termId", termId)
            put("sessionId", sessionId)
            put("promptId", promptId)
            put("optionIndex", optionIndex)
        }
        val path = "/api/v1/$engine/term/prompt-answer"
        // Only optionIndex is given the JSON encoding hint. The frame is sealed for this session
        // and engine.
        val payload = e2eSealFrame(body, mapOf("optionIndex" to E2EProtectedFrame.Encoding.JSON), sessionId, engine)
        post(path, e2eHttpBody(payload))
    }

    suspend fun ccTermPromptAnswer(termId: String, sessionId: String, promptId: String, answers: JSONArray, engine: String = "cc") {
        val body = JSONObject().apply {
            put("type", "cc_term_prompt_answer")
            put("termId", termId)
            put("sessionId", sessionId)
            put("promptId", promptId)
            put("answers", answers)
        }
        val path = "/api/v1/$engine/term/prompt-answer"
        // Same route as the index overload, but here the answers array carries the JSON encoding
        // hint.
        val payload = e2eSealFrame(body, mapOf("answers" to E2EProtectedFrame.Encoding.JSON), sessionId, engine)
        post(path, e2eHttpBody(payload))
    }

    // 503 且响应体 error 为 bridge_offline 时视为 CC 离线
    private fun isCCOfflineAdmission(error: Exception): Boolean {
        val message = error.message ?: return false
        if (!message.startsWith("HTTP 503:")) return false
        // Text after the "HTTP 503:" prefix must parse as JSON. A parse failure becomes null, so a
        // 503 without a JSON body does not count as offline.
        return runCatching {
            JSONObject(message.substringAfter("HTTP 503:")).optString("error")
        }.getOrNull() == "bridge_offline"
    }

    // === CC Terminal ===

    suspend fun ccTermStart(
        sessionId: String,
        cwd: String,
        announceAsNew: Boolean,
        engine: String,
        permissionMode: String?,
        effort: String?,
        model: String?,
    ): CCTermStartResponse {
        /**
         * The resolved id is used for key preparation, the frame and sealing, so all three name
         * the same session.
         */
        val resolvedSessionId = if (sessionId == "new") java.util.UUID.randomUUID().toString().lowercase() else sessionId
        // termId is not among the sealed keys, so it stays plaintext. cwd,
        // permissionMode, effort and model are handed to `e2eSealFrame` as
        // the keys to seal.
        val termId = "phone-${java.util.UUID.randomUUID().toString().lowercase()}"
        /**
         * Key bootstrap fields are sent only for a brand-new session when E2E protection is
         * required. Existing sessions send no key material.
         */
        val prepared = if (prefs.e2eProtectionRequired && sessionId == "new") {
            e2eKeyStore.prepareAtomicCreate(api = this, engine = engine, provisionalId = resolvedSessionId)
        } else null
        val start = JSONObject().apply {
            put("type", "cc_term_start")
            put("termId", termId)
            put("sessionId", resolvedSessionId)
            put("cwd", cwd)
            // The terminal always starts at 80 columns by 24 rows.
            put("cols", 80)
            put("rows", 24)
            // A "new" sessionId always announces the session as new.
            put("announceAsNew", announceAsNew || sessionId == "new")
            // Blank launch options are left out of the frame.
            if (!permissionMode.isNullOrBlank()) put("permissionMode", permissionMode)
            if (!effort.isNullOrBlank()) put("effort", effort)
            if (!model.isNullOrBlank()) put("model", model)
            prepared?.let {
                put("e2eBootstrapVersion", 1)
                put("keyEpoch", it.keyEpoch)
                put("wrappedCek", it.wrappedCek)
                put("preferredMachineId", it.machineId)
            }
        }
        /**
         * This mirrors the blank checks above, so only keys actually present in the frame are
         * named for sealing. cwd is always put, so it is always listed.
         */
        val launchMetaKeys = buildMap<String, E2EProtectedFrame.Encoding> {
            put("cwd", E2EProtectedFrame.Encoding.TEXT)
            if (!permissionMode.isNullOrBlank()) put("permissionMode", E2EProtectedFrame.Encoding.TEXT)
            if (!effort.isNullOrBlank()) put("effort", E2EProtectedFrame.Encoding.TEXT)
            if (!model.isNullOrBlank()) put("model", E2EProtectedFrame.Encoding.TEXT)
        }
        val sealed = e2eSealFrame(start, launchMetaKeys, resolvedSessionId, engine)
        val json = post("/api/v1/$engine/term/start", e2eHttpBody(sealed))
        // Prefer the sessionId the server returns; fall back to the one sent.
        return CCTermStartResponse(
            json.getString("termId"),
            json.optString("sessionId", resolvedSessionId),
        )
    }

    suspend fun ccTermInput(
        termId: String,
        sessionId: String,
        data: String,
        engine: String = "cc",
        clientRequestId: String? = null,
        // Handed to post as its callback.
        onHandoff: (() -> Unit)? = null,
    ): CCTermInputResult {
        // A caller-supplied clientRequestId is sent as the requestId;
        // otherwise a fresh one is generated.
        val requestId = clientRequestId ?: "ccterm-${java.util.UUID.randomUUID()}".lowercase()
        val path = "/api/v1/$engine/term/input"
        val json = try {
            post(
                path,
                e2eHttpBody(e2eSealFrame(JSONObject().apply {
                    put("type", "cc_term_input")
                    put("termId", termId)
                    put("sessionId", sessionId)
                    put("requestId", requestId)
                    put("data", data)
                }, mapOf("data" to E2EProtectedFrame.Encoding.TEXT), sessionId, engine)),
                onHandoff = onHandoff,
            )
        } catch (error: Exception) {
            // Only the "cc" engine turns an offline admission into CCBridgeOfflineException. Other
            // engines rethrow the original error.
            if (engine == "cc" && isCCOfflineAdmission(error)) throw CCBridgeOfflineException()
            throw error
        }
        // A successful response can still report `delivered:false`; that is
        // turned into CCSendUndeliveredException carrying the server's reason.
        if (json.has("delivered") && !json.optBoolean("delivered", false)) {
            val reason = json.optString("deliveryError", "delivery_failed")
            // A missing or JSON-null safeToRetry stays null, which is kept apart from an explicit
            // false.
            val serverSafeToRetry = if (json.has("safeToRetry") && !json.isNull("safeToRetry")) {
                json.getBoolean("safeToRetry")
            } else null
            // The retry decision gets the raw deliveryError, not the "delivery_failed" default
            // used as the exception reason.
            val safe = ccPermitsDeliveryRetry(json.optString("deliveryError"), serverSafeToRetry)
            throw CCSendUndeliveredException(reason, safe, serverSafeToRetry)
        }
        // A response with no "delivered" field skips the exception above and lands here, reporting
        // delivered=false.
        return CCTermInputResult(
            confirmed = json.optBoolean("delivered", false),
            requestId = json.ccStr("requestId", "request_id"),
        )
    }

    suspend fun reportCCUndelivered(sessionId: String, dedupId: String, engine: String = "cc") {
        val json = JSONObject().apply {
            put("sessionId", sessionId)
            put("dedupId", dedupId)
        }
        // This body is posted as plain JSON, without e2eSealFrame or e2eHttpBody.
        post("/api/v1/$engine/report-undelivered", json)
    }

    /** Engine Room: ask the server to stop a terminal. Sent as a sealed E2E frame via REST. */
    suspend fun ccTermStop(termId: String, sessionId: String, engine: String) {
        val outer = JSONObject()
            .put("type", "cc_term_stop")
            .put("termId", termId)
            .put("sessionId", sessionId)
            .put("intent", "cc_term_stop")
        // Sealing failures and post failures both reach the caller here, unlike ccDetach. Only the
        // "intent" field gets an explicit encoding in the map.
        post("/api/v1/$engine/term/stop", e2eSealFrame(outer, mapOf("intent" to E2EProtectedFrame.Encoding.TEXT), sessionId, engine).let(::e2eHttpBody))
    }

    // ========== Device Tool Handshake ==========

    /**
     * Device Tool: Submit a tool execution result to the server.
     */
    suspend fun ccDeviceToolResult(
        callId: String,
        success: Boolean,
        result: String? = null,
        error: String? = null,
        engine: String = "cc",
    ) {
        val body = JSONObject().apply {
            put("callId", callId)
            put("success", success)
            // A null result or error leaves its key out rather than sending a JSON null.
            if (result != null) put("result", result)
            if (error != null) put("error", error)
        }
        post("/api/v1/$engine/device-tool-result", body)
    }

    // ========== Device Skill Preferences (global) ==========

    suspend fun getGlobalDeviceSkillPreferences(): List<DeviceSkillPreference> {
        val response = get("/api/v1/device-skills")
        val arr = response.optJSONArray("preferences") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            // getString and getBoolean throw if an entry lacks skillId or enabled, failing the
            // whole list. Only a missing "preferences" array gives an empty result.
            DeviceSkillPreference(obj.getString("skillId"), obj.getBoolean("enabled"))
        }
    }

    suspend fun setGlobalDeviceSkillPreferences(updates: List<DeviceSkillPreference>) {
        val body = JSONObject().apply {
            // An empty updates list still sends "updates" as an empty array.
            put("updates", org.json.JSONArray().apply {
                updates.forEach { pref ->
                    put(JSONObject().apply {
                        put("skillId", pref.skillId)
                        put("enabled", pref.enabled)
                    })
                }
            })
        }
        // Uses PUT on the same path that the getter reads with GET.
        put("/api/v1/device-skills", body)
    }

    // ========== Watch / Unwatch ==========

    /**
     * Ask the server to watch a session via REST. Failures are only logged.
     */
    suspend fun ccWatch(sessionId: String, engine: String = "cc") {
        // Exceptions are logged, not rethrown, so callers cannot tell whether the watch request
        // reached the server.
        try {
            val body = JSONObject().put("sessionId", sessionId)
            post("/api/v1/$engine/watch", body)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "ccWatch: ${e.message}")
        }
    }

    /**
     * Ask the server to stop watching a session via REST. Failures are only logged.
     */
    suspend fun ccUnwatch(sessionId: String, engine: String = "cc") {
        try {
            val body = JSONObject().put("sessionId", sessionId)
            post("/api/v1/$engine/unwatch", body)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "ccUnwatch: ${e.message}")
        }
    }

    /**
     * Detach from a session. Sent as an encrypted envelope via REST; failures are only logged.
     */
    suspend fun ccDetach(sessionId: String, engine: String = "cc") {
        try {
            val outer = JSONObject()
                .put("type", "cc_detach")
                .put("sessionId", sessionId)
                .put("intent", "cc_detach")
            // This is inside the try, so a sealing failure is logged and swallowed like a network
            // failure.
            post("/api/v1/$engine/detach", e2eSealFrame(outer, mapOf("intent" to E2EProtectedFrame.Encoding.TEXT), sessionId, engine).let(::e2eHttpBody))
        } catch (e: Exception) {
            android.util.Log.w(TAG, "ccDetach: ${e.message}")
        }
    }

    /**
     * Reads the agent presence snapshot for [deviceId]. Passing [after] adds
     * `afterEpoch`/`afterRevision` and turns the request into a 25 s long poll.
     */
    suspend fun getAgentPresence(
        account: String,
        deviceId: String,
        after: AgentPresenceSnapshot?,
    ): AgentPresenceSnapshot {
        val ticket = workDevices.ticket()
        // The ticket is taken before any work so the checks after the request can tell whether the
        // account or work device changed while it was in flight.
        if (ticket.account.userId != account) throw IllegalStateException("presence_account_changed")
        val url = "https://api.cloud-host.example/api/v1/agent-presence".toHttpUrlOrNull()!!.newBuilder().apply {
            addQueryParameter("deviceId", deviceId)
            if (after != null) {
                // Without [after] the server answers at once. With it, the request waits for a
                // snapshot newer than this epoch and revision, up to waitMs.
                addQueryParameter("afterEpoch", after.serverEpoch)
                addQueryParameter("afterRevision", after.revision.toString())
                addQueryParameter("waitMs", "25000")
            }
        }.build()
        val request = addAuth(Request.Builder().url(url)).get().build()
        // This is checked again after the request is built, so nothing is sent for an account that
        // was switched in the meantime.
        if (!workDevices.current(ticket, false)) throw IllegalStateException("presence_account_changed")
        val body = suspendCancellableCoroutine<JSONObject> { cont ->
            val call = timedClient(35).newCall(request)
            // Cancelling the coroutine aborts the HTTP call, which ends a pending long poll
            // instead of leaving it open.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // A non-2xx status, or an empty or invalid body that JSONObject fails to
                    // parse, resumes the caller with that exception. response.use closes the body
                    // on every path.
                    val result = runCatching {
                        response.use {
                            if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                            JSONObject(it.body?.string().orEmpty())
                        }
                    }
                    cont.resumeWith(result)
                }
            })
        }
        // A response that arrives after the account or work device changed is dropped rather than
        // returned as the new account's presence.
        if (!workDevices.current(ticket, false)) throw IllegalStateException("presence_account_changed")
        return AgentPresenceSnapshot.fromJson(body)
    }

    /**
     * Reads CC presence for a session or device scope. Passing [after] turns
     * the request into a 25 s long poll.
     */
    suspend fun getCCPresence(
        target: CcPresenceScope,
        after: CcPresenceSnapshot? = null,
    ): CcPresenceSnapshot {
        if (auth.currentUserId != target.accountId) throw IllegalStateException("presence_account_changed")
        val url = "https://api.cloud-host.example/api/v1/cc/presence".toHttpUrlOrNull()!!.newBuilder().apply {
            // sessionId takes precedence over deviceId. With neither set, the request has no scope
            // parameter.
            if (target.sessionId != null) addQueryParameter("sessionId", target.sessionId) else target.deviceId?.let { addQueryParameter("deviceId", it) }
            if (after != null) {
                addQueryParameter("afterEpoch", after.serverEpoch)
                addQueryParameter("afterRevision", after.revision.toString())
                addQueryParameter("waitMs", "25000")
            }
        }.build()
        val request = addAuth(Request.Builder().url(url)).get().build()
        // This check runs before the call only. The response is returned without a second account
        // check.
        if (auth.currentUserId != target.accountId) throw IllegalStateException("presence_account_changed")
        val body = suspendCancellableCoroutine<JSONObject> { cont ->
            val call = timedClient(35).newCall(request)
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = runCatching {
                        response.use {
                            if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                            JSONObject(it.body?.string().orEmpty())
                        }
                    }
                    cont.resumeWith(result)
                }
            })
        }
        // Required fields use get*, so a missing one throws JSONException. The fields read with
        // ccStr may be absent.
        return CcPresenceSnapshot(
            schemaVersion = body.getInt("schemaVersion"),
            engine = body.getString("engine"),
            deviceId = ccStr(body, "deviceId"),
            serverEpoch = body.getString("serverEpoch"),
            revision = body.getLong("revision"),
            connectionEpoch = ccStr(body, "connectionEpoch"),
            online = body.getBoolean("online"),
            observedAt = body.getLong("observedAt"),
            expiresAt = body.getLong("expiresAt"),
        )
    }

    /**
     * Reads the bridge state for [engine], optionally narrowed to a CC session
     * or device, and remembers the machine name the bridge reports.
     */
    suspend fun getCCBridge(
        engine: String = "cc",
        scope: CcPresenceScope? = null,
        context: AgentWorkContext? = null,
    ): CCBridgeInfo {
        // Scope parameters apply only to the "cc" engine, and other engines always use the bare
        // path. Values are URL-encoded because they are appended to the path by hand.
        val scopeSuffix = if (engine != "cc") {
            ""
        } else {
            when {
                scope?.sessionId != null -> "?sessionId=${URLEncoder.encode(scope.sessionId, "UTF-8")}"
                scope?.deviceId != null -> "?deviceId=${URLEncoder.encode(scope.deviceId, "UTF-8")}"
                else -> ""
            }
        }
        // An account switch surfaces as cancellation, not as a request error.
        if (scope != null && auth.currentUserId != scope.accountId) throw CancellationException()
        val ticket = workDevices.ticket()
        val path = context?.path("/api/v1/$engine/bridge$scopeSuffix") ?: "/api/v1/$engine/bridge$scopeSuffix"
        val j = get(path, account = ticket.account)
        if (!workDevices.current(ticket, context != null)) throw CancellationException()
        if (scope != null && auth.currentUserId != scope.accountId) throw CancellationException()
        val machineId = ccStr(j, "machineId")
        val machineName = ccStr(j, "machineName")
        // The name is stored only when both id and name are non-blank, so an empty report never
        // overwrites a saved name.
        if (!machineId.isNullOrBlank() && !machineName.isNullOrBlank()) {
            controlDevicePrefs.edit().putString(controlDeviceNameKey(machineId), machineName).apply()
        }
        return CCBridgeInfo(
            bridgeOnline = j.optBoolean("bridgeOnline", false),
            desktopAlive = if (j.has("desktopAlive") && !j.isNull("desktopAlive"))
                j.optBoolean("desktopAlive") else null,
            sessionListHealth = decodeCodexSessionListHealth(j.optJSONObject("sessionListHealth")),
            transportState = ccStr(j, "transportState"),
            active = j.optJSONObject("active")?.let { decodeBridgeRow(it) },
            pending = j.optJSONObject("pending")?.let { decodeBridgeRow(it) },
            bridgeVersion = ccStr(j, "bridgeVersion"),
            latestBridgeVersion = ccStr(j, "latestBridgeVersion"),
            bridgeOutdated = j.optBoolean("bridgeOutdated", false),
            updateStatus = j.optJSONObject("updateStatus")?.let { decodeBridgeUpdateStatus(it) },
            machineId = machineId,
            machineName = machineName,
            capabilities = j.optJSONObject("capabilities")?.let { o ->
                CCBridgeCapabilities(
                    protocolVersion = o.optInt("protocolVersion", 0),
                    atomicCreateTurn = o.optBoolean("atomicCreateTurn", false),
                    approvalKinds = o.optJSONArray("approvalKinds").stringList(),
                    desktopFollower = o.optBoolean("desktopFollower", false),
                    runtimes = o.optJSONArray("runtimes").stringList(),
                    encryptedAtomicCreate = o.optBoolean("encryptedAtomicCreate", false),
                    e2eVersions = o.optJSONArray("e2eVersions").intList(),
                )
            },
        )
    }

    private fun decodeCodexSessionListHealth(raw: JSONObject?): CodexSessionListHealth? {
        if (raw == null) return null
        val source = raw.optString("source", "")
        // Any source other than these two, or a missing observedAt, discards the whole health
        // object.
        if (source != "official_sidebar" && source != "disk_fallback") return null
        if (!raw.has("observedAt") || raw.isNull("observedAt")) return null
        return CodexSessionListHealth(
            source = source,
            observedAt = raw.optLong("observedAt"),
            lastOfficialAt = if (raw.has("lastOfficialAt") && !raw.isNull("lastOfficialAt")) {
                raw.optLong("lastOfficialAt")
            } else null,
            ageMs = if (raw.has("ageMs") && !raw.isNull("ageMs")) raw.optLong("ageMs") else null,
        )
    }

    private fun JSONArray?.stringList(): List<String> {
        if (this == null) return emptyList()
        // Empty strings are dropped, so ["a", "", "b"] becomes ["a", "b"].
        return (0 until length()).mapNotNull { optString(it, "").takeIf(String::isNotEmpty) }
    }

    private fun JSONArray?.intList(): List<Int> {
        if (this == null) return emptyList()
        // optInt yields 0 for non-numeric entries, so both those and values ≤ 0 are dropped. For
        // example, [2, "x", 0, 3] becomes [2, 3].
        return (0 until length()).mapNotNull { optInt(it).takeIf { v -> v > 0 } }
    }

    /**
     * Calls that manage coding-bridge and Codex session requests, and how their
     * replies are decoded.
     */
    /**
     * A reply without `removed` counts as not removed.
     */
    suspend fun removeCCBridge(engine: String = "cc"): Boolean =
        delete("/api/v1/$engine/bridge").optBoolean("removed", false)

    /// Switches the active bridge to `toBridgeId` and returns the new active
    /// row, or null when the reply carries none.
    suspend fun switchCCBridge(toBridgeId: String, engine: String = "cc"): CCBridgeRow? {
        val r = post("/api/v1/$engine/bridge/switch", JSONObject().put("toBridgeId", toBridgeId))
        return r.optJSONObject("active")?.let { decodeBridgeRow(it) }
    }

    suspend fun rejectCCBridge(bridgeId: String, engine: String = "cc") {
        post("/api/v1/$engine/bridge/reject", JSONObject().put("bridgeId", bridgeId))
    }

    /**
     * A row without a status decodes as "active", and a missing bridgeId becomes an empty string.
     */
    private fun decodeBridgeRow(r: JSONObject): CCBridgeRow =
        CCBridgeRow(
            r.optString("bridgeId", ""),
            ccStr(r, "machineName"),
            ccStr(r, "version"),
            r.optString("status", "active"),
            ccStr(r, "boundAt"),
            ccStr(r, "lastSeenAt"),
            r.optBoolean("online", false),
        )

    /**
     * `at` is null when the key is absent, so a missing timestamp is not read as zero.
     */
    private fun decodeBridgeUpdateStatus(r: JSONObject): CCBridgeUpdateStatus =
        CCBridgeUpdateStatus(
            r.optString("state", ""),
            r.optString("currentVersion", ""),
            ccStr(r, "latestVersion"),
            ccStr(r, "installedVersion"),
            r.optBoolean("relaunch", false),
            ccStr(r, "error"),
            if (r.has("at")) r.optLong("at") else null,
        )

    // --- CC Pairing API ---
    suspend fun ccPair(engine: String = "cc"): String {
        val r = post("/api/v1/$engine/pair")
        // An empty string means the reply carried no command.
        return r.optString("command", "")
    }

    // --- Codex Session Queue ---
    // Queue mutations are sealed end to end before they are posted.

    suspend fun codexQueueEdit(sessionId: String, itemId: String, content: String) {
        val frame = JSONObject()
            .put("type", "codex_queue_edit")
            .put("sessionId", sessionId)
            .put("itemId", itemId)
            .put("content", content)
        // Only `content` is named in the protection map, encoded as text, with sessionId and the
        // "codex" engine passed alongside.
        val sealed = e2eSealFrame(
            frame,
            mapOf("content" to E2EProtectedFrame.Encoding.TEXT),
            sessionId,
            "codex",
        )
        val body = e2eHttpBody(sealed)
        post("/api/v1/codex/queue/edit", body)
    }

    suspend fun codexQueueDelete(sessionId: String, itemId: String) {
        val frame = JSONObject()
            .put("type", "codex_queue_delete")
            .put("sessionId", sessionId)
            .put("itemId", itemId)
            .put("intent", "codex_queue_delete")
        // `intent` repeats the type and is the only field named for protection, since a delete
        // carries no content.
        val sealed = e2eSealFrame(
            frame,
            mapOf("intent" to E2EProtectedFrame.Encoding.TEXT),
            sessionId,
            "codex",
        )
        val body = e2eHttpBody(sealed)
        post("/api/v1/codex/queue/delete", body)
    }

    /// Codex session settings. `selection == null` is a read; a present
    /// `selection` is an update guarded by `revision`. The request goes
    /// through the protected receipt under the `codex_settings` prefix.
    suspend fun codexSessionSettings(
        sessionId: String,
        selection: JSONObject? = null,
        revision: String? = null,
    ): JSONObject {
        val intent = JSONObject()
        if (selection != null) {
            intent.put("selection", selection)
            // org.json drops a key whose value is null, so an update with a null revision is sent
            // without expectedRevision.
            intent.put("expectedRevision", revision)
        }
        // The action follows only from selection; a revision given without a selection is ignored
        // and the call stays a read.
        val action = if (selection == null) "read" else "update"
        val r = codexProtectedReceiptBody(
            path = "/api/v1/codex/session-settings",
            prefix = "codex_settings",
            sessionId = sessionId,
            action = action,
            intent = intent,
        )
        return JSONObject(r)
    }

    /**
     * Runs a Codex goal action for a session and returns the receipt as JSON.
     * `expectedUpdatedAt` is sent as JSON null when absent; `objective` is only
     * sent when given.
     */
    suspend fun codexGoal(
        sessionId: String,
        action: String,
        expectedUpdatedAt: Double?,
        objective: String?,
    ): JSONObject {
        // org.json drops a key that is put with a Kotlin null, so JSONObject.NULL is needed to
        // send "expectedUpdatedAt" as an explicit JSON null.
        val intent = JSONObject().put("expectedUpdatedAt", expectedUpdatedAt ?: JSONObject.NULL)
        if (objective != null) intent.put("objective", objective)
        val response = codexProtectedReceipt(
            routePath = "/api/v1/codex/goal",
            correlationPrefix = "codex_goal",
            sessionId = sessionId,
            action = action,
            intent = intent,
        )
        // This throws if the receipt text is not a JSON object.
        return JSONObject(response)
    }

    /** Shared request path for Codex actions that return a receipt; runs under the request account. */
    private suspend fun codexProtectedReceipt(
        routePath: String,
        correlationPrefix: String,
        sessionId: String,
        action: String,
        intent: JSONObject,
    ): String =
        withContext(AccountRequestOwner(auth.requestAccount)) {
            val frame = JSONObject()
                .put("type", correlationPrefix)
                .put("sessionId", sessionId)
                .put("action", action)
                .put("intent", intent)
            post(routePath, e2eHttpBody(e2eSealFrame(frame, emptyMap(), sessionId, "codex"))).toString()
        }

    /**
     * Lists the Codex models available for a session. Throws when the response
     * is not ok or carries an error; returns an empty list when `available` is
     * missing.
     */
    suspend fun codexSessionModelCatalog(sessionId: String): List<CodexModelOption> {
        // The cast throws if the body is not a JSON object. Encoding keeps characters such as & or
        // = in the id from splitting the query.
        val object1 = get("/api/v1/codex/model?sessionId=" + URLEncoder.encode(sessionId, "UTF-8")) as JSONObject
        // The call fails unless "ok" is true and "error" is missing or JSON null; optBoolean reads
        // a missing "ok" as false.
        if (!object1.optBoolean("ok") || !object1.isNull("error")) error("Check failed.")
        val available = object1.optJSONArray("available") ?: return emptyList()
        return (0 until available.length()).map { idx ->
            val item = available.getJSONObject(idx)
            val tiers = item.optJSONArray("serviceTiers")
            CodexModelOption(
                selection = CodexModelSelection(
                    model = item.getString("model"),
                    effort = if (item.isNull("effort")) null else item.optString("effort"),
                    serviceTier = null,
                ),
                label = item.getString("label"),
                tiers = if (tiers == null) emptyList() else (0 until tiers.length()).map { tiers.getJSONObject(it).getString("id") },
                desc = if (item.isNull("desc")) null else item.optString("desc").takeIf { it.isNotEmpty() },
            )
        }
    }

    // MARK: Model Selector

    /**
     * Looks up the model catalog for an engine ("cc" or "codex"). Throws when
     * the response is not ok or carries an error.
     *
     * @param sourceDeviceId  Optional device id, sent as `deviceId`; left out
     *   when null or empty.
     */
    suspend fun getEngineModelInfo(
        engine: String,
        sourceDeviceId: String? = null,
    ): EngineModelInfo {
        // The engine is placed in the path, so any other value is rejected before a request is
        // made.
        require(engine == "cc" || engine == "codex")
        // For example, "dev 1" becomes "?deviceId=dev+1", since URLEncoder turns a space into +.
        val deviceQuery = sourceDeviceId
            ?.takeIf { it.isNotEmpty() }
            ?.let { "?deviceId=" + URLEncoder.encode(it, "UTF-8") }
            ?: ""
        val object1 = get("/api/v1/$engine/model$deviceQuery") as JSONObject
        if (!object1.optBoolean("ok") || !object1.isNull("error")) {
            error("model_catalog_unavailable")
        }
        return parseEngineModelInfo(object1)
    }

    /**
     * Sets the model for a Claude Code session. The model and the optional
     * effort travel inside a sealed frame; an empty effort is not sent.
     */
    suspend fun ccSetModel(sessionId: String, model: String?, effort: String? = null) {
        // A null model is left out of the frame, because putting null removes the key.
        val frame = JSONObject()
            .put("type", "cc_set_model")
            .put("sessionId", sessionId)
            .put("model", model)
        effort?.takeIf { it.isNotEmpty() }?.let { frame.put("effort", it) }
        // Only model and effort get a TEXT encoding; type and sessionId are not listed.
        e2eSealFrame(frame, mapOf("model" to E2EProtectedFrame.Encoding.TEXT, "effort" to E2EProtectedFrame.Encoding.TEXT), sessionId, "cc").let { body ->
            post("/api/v1/cc/set-model", e2eHttpBody(body))
        }
    }

    // Suspending calls that send Codex control frames (interrupt, queue close, live steer
    // and queue steer) through the end-to-end encrypted channel.
    suspend fun codexSteerLive(
        sessionId: String,
        content: String,
        requestId: String,
    ) {
        val plaintext = JSONObject()
            .put("type", "codex_steer_live")
            .put("sessionId", sessionId)
            .put("content", content)
            .put("requestId", requestId)
        // Only "content" is listed for TEXT encoding; the ids stay unlisted.
        val sensitiveEncoding = mapOf("content" to TEXT)
        val frame = e2eSealFrame(plaintext, sensitiveEncoding, sessionId, "codex")
        // The response is discarded; only a failure from post reaches the caller.
        post("/api/v1/codex/steer-live", e2eHttpBody(frame))
    }

    suspend fun codexQueueSteer(
        sessionId: String,
        itemId: String,
    ) {
        val plaintext = JSONObject()
            .put("type", "codex_queue_steer")
            .put("sessionId", sessionId)
            .put("itemId", itemId)
            .put("intent", "codex_queue_steer")
        val sensitiveEncoding = mapOf("intent" to TEXT)
        val frame = e2eSealFrame(plaintext, sensitiveEncoding, sessionId, "codex")
        post("/api/v1/codex/queue/steer", e2eHttpBody(frame))
    }

    /**
     * Returns the verified receipt payload, the plain response when protection is optional and no
     * protected frame came back, or an "unconfirmed" state echoing the ids.
     */
    suspend fun interruptCodex(sessionId: String, requestId: String, expectedTurnId: String): JSONObject {
        val plaintext = JSONObject()
            .put("type", "cc_interrupt")
            .put("sessionId", sessionId)
            .put("requestId", requestId)
            .put("expectedTurnId", expectedTurnId)
        // No field is listed for TEXT encoding here, unlike the steer and close frames.
        val frame = e2eSealFrame(plaintext, emptyMap(), sessionId, "codex")
        val response = post("/api/v1/codex/interrupt", e2eHttpBody(frame))
        // Without a protected receipt, the result is only trusted when protection is optional.
        val protectedFrame = response.optJSONObject("protectedFrame")
            ?: return response.takeIf { !prefs.e2eProtectionRequired }
                ?: JSONObject().put("requestId", requestId).put("expectedTurnId", expectedTurnId).put("state", "unconfirmed")
        val inbound = E2EProtectedFrame.openInbound(
            original = protectedFrame,
            engine = "codex",
            keyStore = e2eKeyStore,
            requireProtected = prefs.e2eProtectionRequired,
        )
        // An opened frame with no payload object throws, so callers never get an empty receipt.
        val receipt = inbound.optJSONObject("payload")
            ?: throw IllegalArgumentException("e2e_interrupt_receipt_malformed")
        // A receipt counts only if it is an interrupt_receipt event for this same session, request
        // and expected turn; any other receipt throws instead of being returned.
        if (
            inbound.optString("type") != "cc_event" ||
            inbound.optString("kind") != "interrupt_receipt" ||
            inbound.optString("sessionId") != sessionId ||
            receipt.optString("requestId") != requestId ||
            receipt.optString("expectedTurnId") != expectedTurnId
        ) {
            throw IllegalStateException("e2e_interrupt_receipt_mismatch")
        }
        return receipt
    }

    suspend fun codexQueueClose(sessionId: String) {
        val plaintext = JSONObject()
            .put("type", "codex_queue_close")
            .put("sessionId", sessionId)
            .put("intent", "codex_queue_close")
        val sensitiveEncoding = mapOf("intent" to TEXT)
        val frame = e2eSealFrame(plaintext, sensitiveEncoding, sessionId, "codex")
        post("/api/v1/codex/queue/close", e2eHttpBody(frame))
    }

    // QuanemexCloud's skill/command catalog. Payload shape is
    // ({skills:[{name,description,source}], commands:[{name,description,scope}]}), parsed into
    // CCSkillsCatalog. `cwd`, when given, is sent as the `cwd` query parameter.
    suspend fun getCloudSkills(cwd: String?, engine: String): CCSkillsCatalog {
        // An empty or null cwd sends no query at all. Otherwise it is URL-encoded as UTF-8.
        val q = if (cwd.isNullOrEmpty()) "" else "?cwd=" + URLEncoder.encode(cwd, "UTF-8")
        val j = get("/api/v1/$engine/cloud-skills$q")
        val skillsArr = j.optJSONArray("skills") ?: JSONArray()
        val cmdsArr = j.optJSONArray("commands") ?: JSONArray()
        // A missing array gives an empty list, but a non-object element throws JSONException.
        val skills = (0 until skillsArr.length()).map { i ->
            val o = skillsArr.getJSONObject(i)
            CCSkill(
                name = o.optString("name", ""),
                description = ccStr(o, "description"),
                source = ccStr(o, "source")
            )
        }
        val commands = (0 until cmdsArr.length()).map { i ->
            val o = cmdsArr.getJSONObject(i)
            CCCommand(
                name = o.optString("name", ""),
                description = ccStr(o, "description"),
                scope = ccStr(o, "scope")
            )
        }
        return CCSkillsCatalog(skills = skills, commands = commands)
    }

    // Slash-command + skill catalog for the given engine (default "cc"), fetched from /skills.
    // |cwd|, when given, is sent as the `cwd` query parameter.
    suspend fun getCCSkills(cwd: String?, engine: String = "cc"): CCSkillsCatalog {
        // Same rule as getCloudSkills: the query is added only for a non-empty cwd.
        val path = "/api/v1/$engine/skills" + if (cwd.isNullOrEmpty()) "" else "?cwd=" + URLEncoder.encode(cwd, "UTF-8")
        val j = get(path)
        val skillsArr = j.optJSONArray("skills") ?: JSONArray()
        val cmdsArr = j.optJSONArray("commands") ?: JSONArray()
        val skills = (0 until skillsArr.length()).map { i ->
            val o = skillsArr.getJSONObject(i)
            CCSkill(
                name = o.optString("name", ""),
                description = ccStr(o, "description"),
                source = ccStr(o, "source")
            )
        }
        val commands = (0 until cmdsArr.length()).map { i ->
            val o = cmdsArr.getJSONObject(i)
            CCCommand(
                name = o.optString("name", ""),
                description = ccStr(o, "description"),
                scope = ccStr(o, "scope")
            )
        }
        return CCSkillsCatalog(skills = skills, commands = commands)
    }

    // Fetch file metadata for |path| from the session's agent: a metadata-only cc_read_file frame
    // (with |maxBytes| above 1, one that also reads up to that much content) is E2E-sealed and POSTed to /file/preview with a 20 s timeout. A cursor_file_result reply is
    // normalized to cc_file_result, and the reply must match the request id and session.
    suspend fun getCCFilePreview(
        path: String,
        cwd: String?,
        sessionId: String,
        engine: String,
        account: SubscriptionAccount,
        maxBytes: Int = 1,
    ): CCFilePreview {
        // Unknown engines or a blank session throw IllegalArgumentException before anything is
        // sealed or sent.
        require(engine in setOf("cc", "codex", "cursor", "grok") && sessionId.isNotBlank())
        val required = prefs.e2eProtectionRequired
        // The random id lets the check below tie the reply to this request only.
        val requestId = "filemeta-${UUID.randomUUID()}"
        val frame = JSONObject()
            .put("type", "cc_read_file")
            .put("requestId", requestId)
            .put("sessionId", sessionId)
            .put("path", path)
            .put("maxBytes", maxBytes)
            .put("metadataOnly", maxBytes == 1)
        // Only the fields named here get an encoding for sealing. cwd is added only when it is
        // actually sent.
        val encodings = mutableMapOf<String, E2EProtectedFrame.Encoding>("path" to E2EProtectedFrame.Encoding.TEXT)
        if (!cwd.isNullOrBlank()) {
            frame.put("cwd", cwd)
            encodings["cwd"] = E2EProtectedFrame.Encoding.TEXT
        }
        val sealed = e2eSealFrame(frame, encodings, sessionId, engine)
        val json = post(
            "/api/v1/$engine/file/preview",
            e2eHttpBody(sealed),
            timedClient(20),
            account
        )
        // The protection requirement is read before the request, so a reply is judged against the
        // setting in force when it was sent.
        var result = E2EProtectedFrame.openInbound(json, engine, e2eKeyStore, required)
        // Cursor replies nest the preview under "preview". It is rebuilt in the cc_file_result
        // shape, with requestId and sessionId copied from the outer frame. A missing "preview"
        // throws JSONException.
        if (result.optString("type") == "cursor_file_result") {
            result = result.getJSONObject("preview")
                .put("type", "cc_file_result")
                .put("requestId", result.optString("requestId"))
                .put("sessionId", result.optString("sessionId"))
        }
        // A reply with the wrong type, or with another request's id or session, throws
        // IllegalStateException instead of being shown for this path.
        check(
            result.optString("type") == "cc_file_result" &&
                result.optString("requestId") == requestId &&
                result.optString("sessionId") == sessionId
        )
        return parseAgentFilePreview(result, path)
    }

    /** The file viewer's read of [path]: the same request as [getCCFilePreview], with content. */
    suspend fun readCCFilePreview(path: String, cwd: String?, engine: String, sessionId: String): CCFilePreview =
        getCCFilePreview(path, cwd, sessionId, engine, auth.requestAccount, maxBytes = 1_048_576)

    // Decode a file preview reply into CCFilePreview; `path` is the fallback when the reply has
    // none, and `error` is kept so the caller can show it.
    internal fun parseAgentFilePreview(json: JSONObject, path: String): CCFilePreview {
        // With no "entries" array the preview has an empty list. A non-object element throws.
        val entriesArr = json.optJSONArray("entries") ?: JSONArray()
        val entries = (0 until entriesArr.length()).map { i ->
            val o = entriesArr.getJSONObject(i)
            CCDirChild(
                name = o.optString("name", ""), path = o.optString("path", ""),
                kind = o.optString("kind", "file"),
                compressedSizeBytes = if (o.has("compressedSizeBytes")) o.optLong("compressedSizeBytes") else null,
                unsafe = o.optBoolean("unsafe"),
                sizeBytes = if (o.has("sizeBytes") && !o.isNull("sizeBytes")) o.optLong("sizeBytes") else null)
        }
        // A reply without "path" keeps the requested path, and one without "kind" is treated as
        // "unsupported".
        return CCFilePreview(
            path = json.optString("path", path),
            resolvedPath = ccStr(json, "resolvedPath", "displayPath"),
            name = ccStr(json, "name"),
            kind = json.optString("kind", "unsupported"),
            mimeType = ccStr(json, "mimeType"),
            sizeBytes = if (json.has("sizeBytes") && !json.isNull("sizeBytes")) json.optLong("sizeBytes") else null,
            mtimeMs = if (json.has("mtimeMs") && !json.isNull("mtimeMs")) json.optLong("mtimeMs") else null,
            lineStart = if (json.has("lineStart") && !json.isNull("lineStart")) json.optInt("lineStart") else null,
            text = ccStr(json, "text"),
            contentBase64 = ccStr(json, "contentBase64"),
            truncated = json.optBoolean("truncated", false),
            entries = entries, error = ccStr(json, "error"), family = ccStr(json, "family"),
            sourceFingerprint = ccStr(json, "sourceFingerprint"))
    }

    suspend fun downloadAgentFile(
        preview: CCFilePreview,
        cwd: String,
        sessionId: String?,
        engine: String,
        account: SubscriptionAccount,
    ): File = withContext(Dispatchers.IO) {
        // The body runs on the IO dispatcher, so callers may invoke this from the main thread.
        downloadAgentFile(preview, engine, sessionId.orEmpty(), this@QuanemexCloudAPI, cwd, account)
    }

    // ========================================================================
    // Streaming
    // ========================================================================

    fun ccStream(sessionId: String, afterSeq: Long = 0L, engine: String = "cc", onSeq: (Long) -> Unit = {}): Flow<CCFrame> = flow {
        // flowOn moves this body to the IO dispatcher; frames are still collected on the caller's
        // context.
        ccStreamBody(this, sessionId, engine, afterSeq, onSeq)
    }.flowOn(Dispatchers.IO)

    // ========================================================================
    // Status
    // ========================================================================

    // Falls back to the status endpoint when the bridge endpoint fails.
    suspend fun getCursorStatus(account: SubscriptionAccount? = null): JSONObject = try {
        get("/api/v1/cursor/bridge", probeClient, account)
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch, so a cancelled caller stops here
        // instead of firing the fallback status request.
        throw e
    } catch (_: Exception) {
        get("/api/v1/cursor/status", probeClient, account)
    }

    internal suspend fun remoteAgentCatalog(
        context: RemoteAgentContext,
        force: Boolean,
        account: SubscriptionAccount,
    ): RemoteAgentCatalog {
        // Validation runs before any catalog request is made.
        context.validate()
        return sourceAgentCatalog(context.engine, context.sourceDeviceId, force, account)
    }

    // ══════════════════════════════════════════════════════
    // Remote agent catalog
    // ══════════════════════════════════════════════════════

    // Loads the session catalog of a remote agent source, checks the account
    // around the request, and keeps only sessions from the given source device.
    internal suspend fun sourceAgentCatalog(
        source: String,
        sourceDeviceId: String,
        force: Boolean = false,
        account: SubscriptionAccount
    ): RemoteAgentCatalog {
        // The account is checked before the request, after the response and before returning. The
        // request suspends, so a check made before it may no longer hold afterwards.
        checkRequestAccount(account)
        // "claude" and "cc" both use the "cc" endpoint. Any other source fails before a request is
        // made.
        val kind = when (source) {
            "claude", "cc" -> "cc"
            "codex", "grok", "cursor" -> source
            else -> throw IllegalArgumentException("remote_agent_catalog_unavailable")
        }
        // Form encoding keeps the id intact in the query. For example, "a b&c" becomes "a+b%26c".
        val deviceScope = URLEncoder.encode(sourceDeviceId, "UTF-8")
        val encodedDeviceScope = "?deviceId=$deviceScope"
        // Only a forced codex load adds "/refresh", giving
        // "/api/v1/codex/sessions/refresh?deviceId=…". Every other case reads
        // "/api/v1/{kind}/sessions?deviceId=…".
        val path = "/api/v1/$kind/sessions" +
            (if (kind == "codex" && force) "/refresh" else "") +
            encodedDeviceScope
        // A refresh is a POST with an empty body and gets a longer timedClient value (12 against
        // 8) than a plain read.
        val json = if (kind == "codex" && force) {
            post(path, JSONObject(), timedClient(12), account)
        } else {
            get(path, timedClient(8), account)
        }
        checkRequestAccount(account)
        val responseBridgeOnline = json.optBoolean("bridgeOnline")
        var bridgeOnline = responseBridgeOnline
        var codexSidebarState: CodexSidebarSyncState? = null
        var ccSessions: List<CCSession> = emptyList()
        var cursorSessions: List<CursorSession> = emptyList()
        var grokSessions: List<GrokSession> = emptyList()
        val rows: List<RemoteAgentRow> = when (kind) {
            "codex", "cc" -> {
                if (kind == "codex") {
                    // A codex reply controlled by another device is rejected, so its sessions are
                    // never shown under this one.
                    if (ccStr(json, "currentControlDeviceId") != sourceDeviceId) {
                        throw IllegalStateException("remote_agent_source_mismatch")
                    }
                    // A forced load fails unless the server confirms the snapshot was actually
                    // refreshed.
                    if (force && !json.optBoolean("snapshotRefreshed")) {
                        throw IllegalStateException("remote_agent_refresh_unverified")
                    }
                    val healthJson = json.optJSONObject("sessionListHealth")
                    val health = if (healthJson != null) {
                        CodexSessionListHealth(
                            source = healthJson.optString("source"),
                            observedAt = healthJson.optLong("observedAt"),
                            lastOfficialAt = if (healthJson.isNull("lastOfficialAt")) {
                                null
                            } else {
                                healthJson.optLong("lastOfficialAt")
                            },
                            ageMs = if (healthJson.isNull("ageMs")) {
                                null
                            } else {
                                healthJson.optLong("ageMs")
                            }
                        )
                    } else {
                        null
                    }
                    val syncState = codexSidebarSyncState(responseBridgeOnline, health)
                    // A catalog snapshot is never reported as still syncing.
                    codexSidebarState = if (syncState == CodexSidebarSyncState.Syncing) {
                        CodexSidebarSyncState.Stale
                    } else {
                        syncState
                    }
                }
                // Codex and cc share one parser, so ccSessions also holds codex sessions.
                val parsed = parseSessions(json, kind)
                val parsedSessions = parsed.sessions
                    .filter { it.sourceDeviceId == sourceDeviceId }
                ccSessions = parsedSessions
                parsedSessions.map {
                    RemoteAgentRow(it.key, it.sourceDeviceId ?: "", it.displayName, it.cwd)
                }
            }
            "cursor" -> {
                val parsedSessions = decodeCursorSessionSnapshot(json, e2eKeyStore, prefs, this)
                    .filter { it.sourceDeviceId == sourceDeviceId }
                cursorSessions = parsedSessions
                parsedSessions.map {
                    RemoteAgentRow(it.id, it.sourceDeviceId, it.title, it.workspace)
                }
            }
            else -> {
                // A grok bridge only counts as online when the reply names the requested device.
                bridgeOnline = responseBridgeOnline &&
                    ccStr(json, "sourceDeviceId") == sourceDeviceId
                val parsedSessions = decodeGrokSessions(json).sessions
                    .filter { it.sourceDeviceId == sourceDeviceId }
                grokSessions = parsedSessions
                parsedSessions.map {
                    RemoteAgentRow(it.key, it.sourceDeviceId ?: "", it.displayName, it.cwd)
                }
            }
        }
        checkRequestAccount(account)
        return RemoteAgentCatalog(
            rows.filter {
                it.id.isNotBlank() && it.sourceDeviceId == sourceDeviceId
            },
            bridgeOnline,
            codexSidebarState,
            ccSessions,
            cursorSessions,
            grokSessions
        )
    }

    suspend fun remoteComputerPaper(id: String, account: SubscriptionAccount): RemoteAgentRow {
        checkRequestAccount(account)
        val response = get(
            "/api/v1/computer/sessions/${Uri.encode(id)}",
            timedClient(8),
            account
        )
        val session = response.optJSONObject("session") ?: error("remote_paper_unavailable")
        // A session whose id differs from the one requested is rejected rather than shown under
        // the wrong id.
        if (session.optString("id") != id) error("remote_paper_identity_mismatch")
        // The account may have changed while the request was in flight.
        checkRequestAccount(account)
        // The row needs a machineId, but a missing title becomes empty.
        val remoteMachineId = ccStr(session, "machineId") ?: error("remote_paper_source_missing")
        val title = ccStr(session, "title").orEmpty()
        return RemoteAgentRow(id, remoteMachineId, title)
    }

    suspend fun getCursorSessions(): JSONObject = get("/api/v1/cursor/sessions")
    suspend fun setCursorPin(
        sessionId: String,
        pinned: Boolean,
    ): JSONObject {
        val frame = e2eSealFrame(
            JSONObject()
                .put("type", "cursor_set_pin")
                .put("sessionId", sessionId)
                .put("requestId", UUID.randomUUID().toString().lowercase())
                .put("pinned", pinned),
            emptyMap(),
            sessionId,
            "cursor",
        )
        return post(
            "/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/pin",
            e2eHttpBody(frame),
        )
    }
    suspend fun setCursorArchive(
        sessionId: String,
        archived: Boolean,
    ): JSONObject {
        val frame = e2eSealFrame(
            JSONObject()
                .put("type", "cursor_set_archive")
                .put("sessionId", sessionId)
                .put("requestId", UUID.randomUUID().toString().lowercase())
                .put("archived", archived),
            emptyMap(),
            sessionId,
            "cursor",
        )
        return post(
            "/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/archive",
            e2eHttpBody(frame),
        )
    }
    suspend fun refreshCursorSessions(): JSONObject = post("/api/v1/cursor/sessions/refresh", JSONObject())
    suspend fun getCursorSession(sessionId: String): JSONObject = get("/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}")
    suspend fun getCursorBinding(sessionId: String): JSONObject = get("/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/binding")
    suspend fun getCursorInbox(): JSONObject = get("/api/v1/cursor/inbox")
    suspend fun getCursorDelivery(intentId: String, attempt: String? = null): JSONObject {
        // With no attempt the path has no query string at all.
        val suffix = attempt?.let { "?attempt=${URLEncoder.encode(it, "UTF-8")}" } ?: ""
        return get("/api/v1/cursor/deliveries/${URLEncoder.encode(intentId, "UTF-8")}$suffix")
    }
    suspend fun getCursorPlayTranscript(sessionId: String, after: Int): List<CursorTranscriptBlock> {
        // The session key must be in place before fetching history so the frames below can be
        // opened.
        e2eKeyStore.ensureSessionKey(this, "cursor", sessionId)
        val history = getCursorHistory(sessionId, after.toLong())
        val events = history.optJSONArray("events") ?: JSONArray()
        var state = CursorSessionState(CursorSession(sessionId, ""))
        val protectionRequired = prefs.e2eProtectionRequired
        for (index in 0 until events.length()) {
            val item = events.optJSONObject(index) ?: continue
            val frame = item.optJSONObject("frame") ?: continue
            // A frame that fails to open or verify is skipped, so one bad event drops only itself,
            // not the whole transcript.
            val event = runCatching {
                CursorProtectedEvent.open(frame, e2eKeyStore, protectionRequired)
            }.getOrNull() ?: continue
            val sequence = item.optLong("sequence", 0L)
            // A missing sequence reads as 0 and is not attached.
            if (sequence > 0L) event.put("_sequence", sequence)
            state = CursorProtectedEvent.reduce(state, event)
        }
        return state.transcript
    }

    suspend fun getCursorHistory(
        sessionId: String, after: Long = 0,
        cursor: String? = null, through: Long? = null,
        epoch: String? = null,
    ): JSONObject {
        val encoded = URLEncoder.encode(sessionId, "UTF-8")
        // A non-null cursor wins and after is ignored; otherwise after is clamped, so after=-5
        // sends "after=0". URLEncoder turns a cursor of "a b" into "cursor=a+b".
        val page = when {
            cursor != null -> "cursor=${URLEncoder.encode(cursor, "UTF-8")}"
            else -> "after=${after.coerceAtLeast(0)}"
        }
        // through is a Long and needs no encoding.
        val throughArg = through?.let { "&through=$it" }.orEmpty()
        val epochArg = epoch?.let { "&epoch=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        return get("/api/v1/cursor/sessions/$encoded/history?$page$throughArg$epochArg")
    }
    suspend fun getCursorHistoryBefore(sessionId: String, before: Long): JSONObject =
        get("/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/history?before=$before")

    // ======================== Cursor Remote ========================

    suspend fun refreshCursorHistory(
        sessionId: String,
        before: JSONObject? = null,
        requestId: String? = null,
    ): JSONObject {
        val frame = JSONObject()
            .put("type", "cursor_load_history")
            .put("sessionId", sessionId)
            .put("requestId", requestId)
        // historyBefore is added, and declared for JSON encoding, only when a cursor is given.
        before?.let { frame.put("historyBefore", it) }
        val cleartext = e2eSealFrame(
            frame,
            if (before == null) emptyMap() else mapOf("historyBefore" to E2EProtectedFrame.Encoding.JSON),
            sessionId,
            "cursor",
        ) as JSONObject
        val path = "/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/history/refresh"
        return post(path, e2eHttpBody(cleartext)) as JSONObject
    }

    private val streamClient = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
    private val baseUrl = BASE_URL

    /** Opens an authenticated GET of the URL [url] builds; [stream] asks for an event stream. */
    private suspend fun createFirst(httpClient: OkHttpClient, stream: Boolean = false, url: () -> HttpUrl): Response {
        val builder = addAuth(Request.Builder().url(url()))
        if (stream) builder.header("Accept", "text/event-stream")
        return httpClient.newCall(builder.get().build()).execute()
    }

    /** Runs [cancel] as soon as the calling coroutine is cancelled, to unblock a stream read. */
    @OptIn(InternalCoroutinesApi::class)
    private suspend fun registerStreamCanceller(cancel: () -> Unit): DisposableHandle =
        coroutineContext.job.invokeOnCompletion(onCancelling = true) { cancel() }

    private fun unregisterStreamCanceller(handle: DisposableHandle) = handle.dispose()

    /** A TLS trust failure is an origin route failure: the next stream dials a recovered route. */
    private fun recordTlsFailureIfNeeded(error: Throwable) {
        if (isOriginTrustFailure(error)) QuanemexOrigin.routes.forget(QuanemexOriginSelector.canonical(baseUrl.toHttpUrl().host))
    }

    fun cursorStream(
        sessionId: String,
        after: Long = 0L,
        epoch: String? = null,
        onSequence: (Long) -> Unit = {},
    ): Flow<JSONObject> = flow {
        var attempt = 0
        // Sequence floor shared across reconnects, starting from the caller's "after".
        var latest = after
        while (true) {
            coroutineContext.ensureActive()
            val response = try {
                createFirst(streamClient, stream = true) {
                    "$baseUrl/api/v1/cursor/sessions/${Uri.encode(sessionId)}/stream"
                        .toHttpUrl().newBuilder()
                        .addQueryParameter("after", latest.toString())
                        .apply { if (!epoch.isNullOrBlank()) addQueryParameter("epoch", epoch) }
                        .build()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (ignored: IOException) {
                // Backoff doubles from 1 s: attempt 0, 1, 2, 3 wait 1, 2, 4 and 8 s, and attempt 4
                // or higher waits 10 s, since 16 s is capped. The shift is capped at 4, so it
                // cannot overflow.
                delay((1000L shl attempt.coerceAtMost(4)).coerceAtMost(10_000L))
                attempt++
                continue
            }

            try {
                response.use {
                    // 401 and 409 end the stream: emit the server's frame, or a
                    // failure frame if its body cannot be parsed.
                    if (it.code == 401 || it.code == 409) {
                        coroutineContext.ensureActive()
                        val body = runCatching { JSONObject(it.body!!.string()) }.getOrElse { error ->
                            JSONObject()
                                .put("error", "cursor_stream_failed")
                                .put("message", error.message ?: "Cursor stream failed")
                        }
                        emit(body)
                        // Returning from the flow completes it, and no reconnect follows.
                        return@flow
                    }

                    // Transient HTTP failures retain the last applied sequence floor.
                    if (it.code == 429 || it.code >= 500) {
                        // This is caught by the IOException handler below, so the stream
                        // reconnects from the current floor instead of ending.
                        throw IOException("Cursor stream temporarily unavailable (${it.code})")
                    }

                    // Any other non-success code, such as 404, ends the stream with a generic
                    // failure frame.
                    if (!it.isSuccessful) {
                        coroutineContext.ensureActive()
                        val body = JSONObject()
                            .put("error", "cursor_stream_failed")
                            .put("message", "cursor_stream_failed")
                        emit(body)
                        return@flow
                    }

                    // The backoff resets only once a connection has returned a usable response.
                    attempt = 0
                    suspend fun emitFrame(event: String?, data: JSONObject?) {
                        if (event == "cursor.baseline" && data != null) {
                            // A baseline without a session object is ignored, and the floor is
                            // left unchanged.
                            val baseline = if (data.has("session")) data.getJSONObject("session") else return
                            // The baseline replaces the floor outright, even with a lower value.
                            // Later events are then compared against the server's sequence.
                            latest = baseline.optLong("globalSequence", latest)
                            onSequence(latest)
                            emit(
                                JSONObject()
                                    .put("kind", "baseline")
                                    .put("protocolVersion", data.optInt("protocolVersion", 1))
                                    .put("session", baseline),
                            )
                        } else if (event == "cursor.event" && data != null) {
                            val sequence = data.optLong("globalSequence", latest)
                            // Only strictly newer sequences are emitted, so frames replayed after
                            // a reconnect are dropped. An event without globalSequence defaults to
                            // latest and is also dropped.
                            if (sequence > latest) {
                                latest = sequence
                                onSequence(latest)
                                emit(
                                    JSONObject()
                                        .put("kind", "event")
                                        .put("event", data),
                                )
                            }
                        }
                    }

                    parseSseFrames(
                        stream = it.body!!.byteStream(),
                        registerCanceller = ::registerStreamCanceller,
                        unregisterCanceller = ::unregisterStreamCanceller,
                    ) { event, data ->
                        coroutineContext.ensureActive()
                        emitFrame(event, data)
                    }
                    coroutineContext.ensureActive()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: javax.net.ssl.SSLException) {
                recordTlsFailureIfNeeded(error)
                throw error
            } catch (ignored: IOException) {
                // Transport read failures use the same monotonic reconnect floor.
            }

            // Reached after a clean end of the stream, a 429 or 5xx, or a read failure. It
            // reconnects with "after" set to the latest applied sequence.
            delay((1000L shl attempt.coerceAtMost(4)).coerceAtMost(10_000L))
            attempt++
        }
    }.flowOn(Dispatchers.IO)

    suspend fun getCursorModels(): JSONObject = get("/api/v1/cursor/models") as JSONObject

    suspend fun getCursorUsage(): CursorUsageWindow? {
        // A response without a "window" object yields null.
        val window = (get("/api/v1/cursor/usage") as JSONObject)
            .optJSONObject("window") ?: return null
        fun number(name: String): Double? {
            // A NaN default turns a missing or non-numeric field into null rather than 0.
            val value = window.optDouble(name, Double.NaN)
            return if (value.isNaN()) null else value
        }
        return CursorUsageWindow(
            remainingCents = number("remainingCents"),
            limitCents = number("limitCents"),
            usedPercent = number("usedPercent"),
            remainingPercent = number("remainingPercent"),
            resetsAt = number("resetsAt"),
        )
    }

    /**
     * Returns the sealed relay body for an atomic Cursor create turn on the
     * preferred machine.
     */
    suspend fun prepareCursorCreate(
        cwd: String,
        content: String,
        capabilityRevision: String,
        intentId: String = java.util.UUID.randomUUID().toString().lowercase(),
        model: String? = null,
        sourceDeviceId: String,
    ): JSONObject {
        // The same provisional id keys both the key bootstrap and the sealing. For example,
        // intentId "a1" gives "cursor-new:a1".
        val provisionalSessionId = "cursor-new:$intentId"
        val frame = JSONObject()
            .put("type", "cursor_create_turn")
            .put("cursorProtocolVersion", 1)
            .put("provisionalSessionId", provisionalSessionId)
            .put("preferredMachineId", sourceDeviceId)
            .put("intentId", intentId)
            .put("capabilityRevision", capabilityRevision)
            .put("cwd", cwd)
            .put("content", content)
        // A blank model is omitted rather than sent as an empty string.
        model?.takeIf { it.isNotBlank() }?.let { frame.put("model", it) }
        // The bootstrap fields are added before sealing, and only when E2E protection is required.
        if (prefs.e2eProtectionRequired) {
            // The create frame carries the key bootstrap for the provisional session.
            val bootstrap = e2eKeyStore.prepareAtomicCreate(
                this,
                "cursor",
                provisionalSessionId,
            )
            frame.put("e2eBootstrapVersion", 1)
                .put("keyEpoch", bootstrap.keyEpoch)
                .put("wrappedCek", bootstrap.wrappedCek)
        }
        val body = e2eSealFrame(
            frame,
            mapOf(
                "cwd" to E2EProtectedFrame.Encoding.TEXT,
                "content" to E2EProtectedFrame.Encoding.TEXT,
            ),
            provisionalSessionId,
            "cursor",
        ) as JSONObject
        return e2eHttpBody(body)
    }

    /**
     * Returns the sealed relay body for a prompt in an existing Cursor session.
     */
    suspend fun prepareCursorPrompt(
        sessionId: String,
        content: String,
        capabilityRevision: String,
        intentId: String = java.util.UUID.randomUUID().toString().lowercase(),
        model: String? = null,
    ): JSONObject {
        val frame = JSONObject()
            .put("type", "cursor_send")
            .put("cursorProtocolVersion", 1)
            .put("sessionId", sessionId)
            .put("intentId", intentId)
            .put("capabilityRevision", capabilityRevision)
            .put("content", content)
        model?.takeIf { it.isNotBlank() }?.let { frame.put("model", it) }
        val body = e2eSealFrame(
            frame,
            mapOf("content" to E2EProtectedFrame.Encoding.TEXT),
            sessionId,
            "cursor",
        ) as JSONObject
        return e2eHttpBody(body)
    }

    suspend fun prepareCursorContinuation(
        sessionId: String,
        capabilityRevision: String,
        intentId: String,
    ): JSONObject {
        val frame = JSONObject()
            .put("type", "cursor_send")
            .put("cursorProtocolVersion", 1)
            .put("sessionId", sessionId)
            .put("intentId", intentId)
            .put("capabilityRevision", capabilityRevision)
            .put("prepareOnly", true)
        // A prepare-only continuation carries no content, so no field is marked for protected
        // encoding.
        val body = e2eSealFrame(
            frame,
            emptyMap(),
            sessionId,
            "cursor",
        ) as JSONObject
        return e2eHttpBody(body)
    }

    /**
     * Switches to Dispatchers.IO itself; the other calls here run on the caller's dispatcher.
     */
    suspend fun submitCursorPrepared(
        sessionId: String,
        create: Boolean,
        body: JSONObject,
        sourceDeviceId: String,
        commandId: String,
    ) = withContext(Dispatchers.IO) {
        // The delivery request of SubmitCursorPrepared.kt (receipts, retryable admission
        // rejections), with commandId sent as its delivery attempt.
        submitCursorPrepared(sessionId, create, commandId, body, sourceDeviceId)
    }

    /**
     * If account is null, whether passed or returned by the default, the sealing step asks auth
     * again, while post still receives the null account. A fresh responseId is made on each call,
     * so a retry sends a new responseId.
     */
    suspend fun respondCursorRequest(
        sessionId: String,
        requestId: String,
        capabilityRevision: String,
        result: Any?,
        account: SubscriptionAccount? = auth.getRequestAccount(),
    ) = post(
        "/api/v1/cursor/requests/${URLEncoder.encode(requestId, "UTF-8")}/respond",
        e2eHttpBody(
            e2eSealFrame(
                JSONObject()
                    .put("type", "cursor_control_response")
                    .put("sessionId", sessionId)
                    .put("requestId", requestId)
                    .put("responseId", UUID.randomUUID().toString().lowercase())
                    .put("capabilityRevision", capabilityRevision)
                    .put("result", result),
                mapOf("result" to E2EProtectedFrame.Encoding.JSON),
                sessionId,
                "cursor",
                account ?: auth.getRequestAccount(),
            ),
        ),
        account = account,
    )

    /**
     * The default requestId is new on each call. Pass the same value to repeat one cancel.
     * URLEncoder uses form encoding, so a space in sessionId becomes "+" in the path.
     */
    suspend fun cancelCursorSession(
        sessionId: String,
        requestId: String = UUID.randomUUID().toString().lowercase(),
        account: SubscriptionAccount? = auth.getRequestAccount(),
    ) = post(
        "/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/cancel",
        e2eHttpBody(
            e2eSealFrame(
                JSONObject()
                    .put("type", "cursor_cancel")
                    .put("sessionId", sessionId)
                    .put("requestId", requestId)
                    .put("intent", "user_cancelled"),
                mapOf("intent" to E2EProtectedFrame.Encoding.TEXT),
                sessionId,
                "cursor",
                account ?: auth.getRequestAccount(),
            ),
        ),
        account = account,
    )

    /**
     * Sent with PUT, unlike the other calls. value is given JSON encoding, so null or nested
     * values keep their type.
     */
    suspend fun setCursorConfig(
        sessionId: String,
        capabilityRevision: String,
        configId: String,
        value: Any?,
        account: SubscriptionAccount? = auth.getRequestAccount(),
    ) = put(
        "/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/config",
        e2eHttpBody(
            e2eSealFrame(
                JSONObject()
                    .put("type", "cursor_set_config")
                    .put("sessionId", sessionId)
                    .put("requestId", UUID.randomUUID().toString().lowercase())
                    .put("capabilityRevision", capabilityRevision)
                    .put("configId", configId)
                    .put("value", value),
                mapOf(
                    "configId" to E2EProtectedFrame.Encoding.TEXT,
                    "value" to E2EProtectedFrame.Encoding.JSON,
                ),
                sessionId,
                "cursor",
                account ?: auth.getRequestAccount(),
            ),
        ),
        account = account,
    )

    /**
     * input defaults to an empty object, never null.
     */
    suspend fun requestCursorScm(
        sessionId: String,
        operation: String,
        input: JSONObject = JSONObject(),
        account: SubscriptionAccount? = auth.getRequestAccount(),
    ) = post(
        "/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/scm",
        e2eHttpBody(
            e2eSealFrame(
                JSONObject()
                    .put("type", "cursor_scm_request")
                    .put("sessionId", sessionId)
                    .put("requestId", UUID.randomUUID().toString().lowercase())
                    .put("operation", operation)
                    .put("input", input),
                mapOf("input" to E2EProtectedFrame.Encoding.JSON),
                sessionId,
                "cursor",
                account ?: auth.getRequestAccount(),
            ),
        ),
        account = account,
    )

    suspend fun mergeCursorReview(
        sessionId: String,
        input: JSONObject,
        account: SubscriptionAccount? = auth.requestAccount,
    ): JSONObject {
        val frame = JSONObject()
            .put("type", "cursor_scm_request")
            .put("sessionId", sessionId)
            .put("requestId", UUID.randomUUID().toString().lowercase())
            .put("operation", "merge")
            .put("input", input)
        // Only "input" is given an encoding here; the other frame fields are listed with none.
        val sealed = e2eSealFrame(
            frame = frame,
            protectedFields = mapOf("input" to E2EProtectedFrame.Encoding.JSON),
            sessionId = sessionId,
            engine = "cursor",
            account = account ?: auth.requestAccount,
        ) as JSONObject
        // The session id is percent-encoded so characters such as "/" cannot split it into extra
        // path segments.
        val encodedSessionId = java.net.URLEncoder.encode(sessionId, "UTF-8")
        return post(
            "/api/v1/cursor/sessions/$encodedSessionId/review/merge",
            e2eHttpBody(sealed),
            account = account,
        ) as JSONObject
    }

    /**
     * A missing or unrecognised "type" yields CCFrame.Unknown instead of throwing.
     */
    internal fun decodeCCFrame(o: JSONObject): CCFrame = when (o.optString("type")) {
        "cc_event" -> decodeCCEvent(o.optString("kind"), o.optJSONObject("payload") ?: JSONObject())
        "cc_control_request" -> decodeControlRequest(o)
        "cc_control_cancel" -> CCFrame.ControlCancel(controlRequestId = o.optString("controlRequestId", ""))
        "cc_term_prompt" -> {
            // A missing "options" array gives an empty option list.
            val arr = o.optJSONArray("options") ?: JSONArray()
            CCFrame.TermPrompt(
                termId = o.optString("termId", ""),
                promptId = o.optString("promptId", ""),
                kind = o.optString("kind", "permission"),
                title = o.optString("title", ""),
                detail = if (o.isNull("detail")) null else o.optString("detail", null),
                options = (0 until arr.length()).map { i ->
                    val ao = arr.getJSONObject(i)
                    // A missing index falls back to array position, so the third entry gets 2; an
                    // empty description becomes null.
                    CCTermOption(
                        index = ao.optInt("index", i),
                        label = ao.optString("label", ""),
                        selected = ao.optBoolean("selected", false),
                        description = ao.optString("description", "").ifEmpty { null },
                        isOther = ao.optBoolean("isOther", false),
                    )
                },
                multiSelect = o.optBoolean("multiSelect", false),
            )
        }
        "cc_term_prompt_gone" -> CCFrame.TermPromptGone(
            termId = o.optString("termId", ""),
            promptId = o.optString("promptId", ""),
        )
        "bridge_pending" -> CCFrame.BridgePending(engine = o.optString("engine", "cc"))
        else -> CCFrame.Unknown
    }

    /**
     * Holds no state, so every decode depends only on the JSON it is given. Unrecognised event kinds
     * map to CCFrame.Unknown rather than failing.
     */
    // Turns a remote event kind and its payload into a CCFrame.
    @Throws(JSONException::class)
    private fun decodeCCEvent(kind: String, p: JSONObject): CCFrame =
        when (kind) {
            "system_init" ->
                CCFrame.SystemInit(
                    model = if (p.isNull("model")) null else p.optString("model", null),
                    cwd = if (p.isNull("cwd")) null else p.optString("cwd", null),
                    sessionId = ccStr(p, "session_id", "sessionId"),
                )
            "device_tool_call" ->
                CCFrame.DeviceToolCall(
                    callId = ccStr(p, "callId", "call_id") ?: "",
                    tool = p.optString("tool", ""),
                    paramsJson = (p.opt("params") ?: JSONObject()).toString(),
                )
            "watch_ok" -> CCFrame.WatchOk(entryCount = p.optInt("entryCount", 0), periodic = p.optBoolean("periodic", false))
            "watch_failed" -> CCFrame.WatchFailed
            "auth_expired" ->
                CCFrame.AuthExpired(
                    engine = p.optString("engine", ""),
                    message = p.optString("message", "").ifBlank { null },
                    delivery = p.optString("delivery", "").ifBlank { null },
                    reason = p.optString("reason", "").ifBlank { null },
                )
            "account_status" -> CCFrame.AccountStatus(state = p.optString("state", ""), reason = p.optString("reason", "").ifBlank { null })
            "send_receipt" -> CCFrame.SendReceipt(
                requestId = ccStr(p, "requestId", "request_id"),
                ok = if (p.has("ok") && !p.isNull("ok")) p.optBoolean("ok") else null,
                error = ccStr(p, "error"),
            )
            "control_receipt" -> CCFrame.CodexControlReceipt(p.toString())
            "interrupt_receipt" -> CCFrame.CodexInterruptReceipt(p.toString())
            "delivery_outcome" -> CCFrame.DeliveryOutcome(requestId = ccStr(p, "requestId", "request_id"), status = ccStr(p, "status"))
            // Only integral values that fit into a non-negative Int are taken as a start index.
            "transcript_hint" -> CCFrame.TranscriptHint(reason = ccStr(p, "reason"), startIndex = p.opt("startIndex").let { if (it is Int || it is Long) (it as Number).toLong().takeIf { l -> l in 0L..Int.MAX_VALUE.toLong() }?.toInt() else null })
            "transcript_append" ->
                CCFrame.TranscriptAppend(
                    startIndex = p.optInt("startIndex", 0),
                    entries = decodeEntries(p.optJSONArray("entries") ?: JSONArray()),
                    total = p.optInt("total", 0),
                )
            "transcript_reset" -> CCFrame.TranscriptReset
            "queue_status" ->
                CCFrame.QueueStatus(
                    itemsJson = (p.opt("items") ?: JSONArray()).toString(),
                    activeTurnId = ccStr(p, "activeTurnId", "active_turn_id"),
                    canSteer = p.optBoolean("canSteer", p.optBoolean("can_steer", false)),
                )
            "session_status" -> CCFrame.SessionStatus(state = if (p.isNull("state")) null else p.optString("state", null), live = if (p.has("live")) p.optBoolean("live") else null)
            "sessions_changed" -> CCFrame.SessionsChanged
            "status" -> CCFrame.Status(p.optString("state", "idle"))
            "stream_open" -> CCFrame.StreamOpen
            "stream_text_delta" -> {
                // optString returns "" for a missing key and the text "null" for a JSON null. Both
                // become a real null here, as does a blank id.
                val item = p.optString("itemId").takeIf { it.isNotBlank() && it != "null" }
                val turn = p.optString("turnId").takeIf { it.isNotBlank() && it != "null" }
                // An absent "streaming" key gives null, which is kept apart from an explicit
                // false.
                CCFrame.StreamTextDelta(
                    index = p.optInt("index", 0),
                    text = p.optString("text", ""),
                    itemId = item,
                    turnId = turn,
                    replace = p.optBoolean("replace", false),
                    streaming = if (p.has("streaming")) p.optBoolean("streaming") else null,
                )
            }
            "stream_thinking_delta" -> CCFrame.StreamThinkingDelta(index = p.optInt("index", 0), text = p.optString("text", ""))
            "tool_use" ->
                CCFrame.ToolUse(
                    id = p.optString("id", ""),
                    name = p.optString("name", "tool"),
                    inputJson = p.opt("input")?.toString() ?: "",
                )
            "tool_result" ->
                CCFrame.ToolResult(
                    toolUseId = ccStr(p, "tool_use_id", "toolUseId") ?: "",
                    content = ccContentToText(p.opt("content")),
                    isError = p.optBoolean("is_error", p.optBoolean("isError", false)),
                )
            "tool_progress" ->
                CCFrame.ToolProgress(
                    toolUseId = ccStr(p, "tool_use_id", "toolUseId") ?: "",
                    toolName = ccStr(p, "tool_name", "toolName") ?: "tool",
                    elapsedSeconds = p.optDouble("elapsed_time_seconds", p.optDouble("elapsedSeconds", 0.0)),
                )
            "file_change" ->
                CCFrame.FileChange(
                    p.optString("id", ""),
                    normalizeFileChanges(p.opt("changes")),
                    if (p.isNull("status")) null else p.optString("status", null),
                )
            "usage" -> CCFrame.Usage(outputTokens = p.optInt("output_tokens", p.optInt("outputTokens", 0)))
            "assistant" -> CCFrame.Assistant(uuid = if (p.isNull("uuid")) null else p.optString("uuid", null), index = p.optInt("index", 0), text = p.optString("text", ""))
            "term_turn" -> CCFrame.TermTurn(running = p.optBoolean("running", false))
            "ask_user_request" ->
                CCFrame.AskUserRequest(
                    requestId = ccStr(p, "requestId", "request_id") ?: "",
                    questions = decodeQuestions(p.optJSONArray("questions") ?: JSONArray()),
                )
            "ask_user_resolved" -> CCFrame.AskUserResolved(requestId = ccStr(p, "requestId", "request_id") ?: "")
            "user" ->
                CCFrame.UserText(
                    uuid = if (p.isNull("uuid")) null else p.optString("uuid", null),
                    text = p.optString("text", ""),
                    timestamp = if (p.isNull("timestamp")) null else p.optString("timestamp", null),
                )
            "activity_status" ->
                CCFrame.ActivityStatus(
                    phase = p.optString("phase", "working"),
                    active = p.optBoolean("active", true),
                    summary = if (p.isNull("summary")) null else p.optString("summary", null),
                    count = if (p.has("count")) p.optInt("count") else null,
                    startedAt = p.optString("startedAt").ifBlank { p.optString("started_at") }.ifBlank { null },
                    stepCurrent = if (p.has("stepCurrent")) p.optInt("stepCurrent") else null,
                    stepTotal = if (p.has("stepTotal")) p.optInt("stepTotal") else null,
                    filesChanged = if (p.has("filesChanged")) p.optInt("filesChanged") else null,
                    added = if (p.has("added")) p.optInt("added") else null,
                    removed = if (p.has("removed")) p.optInt("removed") else null,
                    actionSummary = p.optString("actionSummary").ifBlank { p.optString("action_summary") }.ifBlank { null },
                )
            "desktop_status" -> CCFrame.DesktopStatus(alive = p.optBoolean("alive", false))
            "result_error" ->
                CCFrame.ResultError(
                    ccContentToText(p.opt("errors")),
                    p.optString("requestId").takeIf { it.isNotBlank() },
                )
            "bridge_online" -> CCFrame.BridgeOnline
            "bridge_offline" -> CCFrame.BridgeOffline
            "tui_status" ->
                CCFrame.TuiStatus(
                    verb = p.optString("verb", "").ifBlank { null },
                    tip = p.optString("tip", "").ifBlank { null },
                    error = p.optString("error", "").ifBlank { null },
                    elapsedSeconds = if (p.has("elapsed_seconds") && !p.isNull("elapsed_seconds")) {
                        // The snake_case key wins. An explicit JSON null under it falls through to
                        // the camelCase spelling. optInt also turns a numeric string or a double
                        // into an Int, so 12.9 becomes 12.
                        p.optInt("elapsed_seconds")
                    } else if (p.has("elapsedSeconds") && !p.isNull("elapsedSeconds")) {
                        p.optInt("elapsedSeconds")
                    } else {
                        null
                    },
                    outputTokens = if (p.has("output_tokens") && !p.isNull("output_tokens")) {
                        // Same precedence as elapsed seconds. output_tokens is read first, and
                        // camelCase is used only when it is absent or null.
                        p.optInt("output_tokens")
                    } else if (p.has("outputTokens") && !p.isNull("outputTokens")) {
                        p.optInt("outputTokens")
                    } else {
                        // Neither spelling usable, so the count is reported as unknown rather than
                        // 0.
                        null
                    },
                )
            "model_info" ->
                ccStr(p, "model")?.let { model ->
                    CCFrame.ModelInfo(
                        model = model,
                        effort = ccStr(p, "effort"),
                        serviceTier = ccStr(p, "serviceTier"),
                    )
                } ?: CCFrame.Unknown
            "reasoning_summary" ->
                CCFrame.ReasoningSummary(
                    id = p.optString("id", p.optString("uuid", "reasoning")),
                    summaryIndex = p.optInt("summaryIndex", p.optInt("index", 0)),
                    text = p.optString("text", ""),
                    streaming = p.optBoolean("streaming", true),
                )
            "subagent_roster" ->
                CCSubagentRosterAgent.parseList(p.optJSONArray("agents"))
                    ?.let { CCFrame.SubagentRoster(it) }
                    ?: CCFrame.Unknown
            "codex_settings" -> CCFrame.CodexSettings(p.optString("settingsJson", "null"))
            "codex_goal" -> CCFrame.CodexGoal(p.optString("goalJson", "null"))
            "codex_question_replies" -> {
                val arr = p.optJSONArray("items")
                val items = if (arr == null) {
                    null
                } else {
                    (0 until arr.length()).mapNotNull { idx ->
                        val item = arr.optJSONObject(idx) ?: return@mapNotNull null
                        // listFromJson returning null drops the whole item. It is not treated as
                        // an item with no replies.
                        val replies = CodexQuestionReply.listFromJson(item.optJSONArray("questionReplies"))
                            ?: return@mapNotNull null
                        // Without this check optInt would default to 0, and an item with no index
                        // would patch the first entry.
                        if (!item.has("index")) return@mapNotNull null
                        CodexQuestionReplyPatch(index = item.optInt("index"), questionReplies = replies)
                    }
                }
                // A missing "items" array and an empty one both produce an empty list, so callers
                // never see null.
                CCFrame.QuestionReplies(items ?: emptyList())
            }
            "codex_subagent_activity" -> CCFrame.CodexSubagentActivity(p.toString())
            "codex_delta", "codex_request", "codex_runtime", "codex_snapshot",
            "codex_observation_opened", "codex_observation_reset" ->
                CCFrame.CodexObserverEvent(kind, p)
            "codex_observation" -> CCFrame.CodexObservation(p)
            else -> CCFrame.Unknown
        }

    /**
     * Can throw through decodeQuestions when a question or option is not a JSON object.
     */
    @Throws(JSONException::class)
    private fun decodeControlRequest(p: JSONObject): CCFrame {
        // A missing or non-object "input" becomes an empty object, so inputJson is at least "{}".
        val input = p.optJSONObject("input") ?: JSONObject()
        // Questions are looked up at input.questions first, then under
        // input.codexControl.params.questions. If neither is an array, the list is empty.
        val qArr = input.optJSONArray("questions")
            ?: input.optJSONObject("codexControl")?.optJSONObject("params")?.optJSONArray("questions")
            ?: JSONArray()
        // Missing ids and tool names become "". routeEvidenceJson stays null unless routeEvidence
        // is an object.
        return CCFrame.ControlRequest(
            controlRequestId = p.optString("controlRequestId", ""),
            toolName = p.optString("toolName", ""),
            inputJson = input.toString(),
            questions = decodeQuestions(qArr),
            routeEvidenceJson = p.optJSONObject("routeEvidence")?.toString(),
        )
    }

    /**
     * getJSONObject throws JSONException if any question or option entry is not an object, so one
     * bad entry fails the whole decode. The question-replies path instead skips bad items.
     */
    @Throws(JSONException::class)
    private fun decodeQuestions(qArr: JSONArray): List<CCQuestion> =
        (0 until qArr.length()).map { i ->
            val q = qArr.getJSONObject(i)
            // A question without an options array gets an empty option list rather than failing.
            val optsArr = q.optJSONArray("options") ?: JSONArray()
            // isNull is true for both a missing key and a JSON null. Either way, header and id
            // come back as null instead of "null" or "".
            CCQuestion(
                question = q.optString("question", ""),
                header = if (q.isNull("header")) null else q.optString("header", null),
                multiSelect = q.optBoolean("multiSelect", false),
                options = (0 until optsArr.length()).map { j ->
                    val o2 = optsArr.getJSONObject(j)
                    // description and preview follow the same rule: missing or JSON null gives
                    // null, any other value is read as a string.
                    CCOption(
                        label = o2.optString("label", ""),
                        description = if (o2.isNull("description")) null else o2.optString("description", null),
                        preview = if (o2.isNull("preview")) null else o2.optString("preview", null),
                    )
                },
                protocolId = if (q.isNull("id")) null else q.optString("id", null),
                allowsOther = q.optBoolean("isOther", false),
                isSecret = q.optBoolean("isSecret", false),
            )
        }

    private fun decodeEntries(arr: JSONArray): List<CCEntry> {
        val list = mutableListOf<CCEntry>()
        for (i in 0 until arr.length()) {
            list.add(decodeEntry(arr.getJSONObject(i)))
        }
        return list
    }

    private fun decodeEntry(e: JSONObject): CCEntry {
        val mediaJson = e.optJSONObject("media")
        val kind = e.optString("kind", "")
        // Each isNull guard keeps an explicit JSON null from coming back as the text "null" from
        // optString; both absent and null keys become Kotlin null.
        val text = if (e.isNull("text")) null else e.optString("text", null)
        val name = if (e.isNull("name")) null else e.optString("name", null)
        val inputJson = if (e.isNull("inputJson")) null else e.optString("inputJson", null)
        val isError = e.optBoolean("isError", false)
        val subtype = if (e.isNull("subtype")) null else e.optString("subtype", null)
        val uuid = if (e.isNull("uuid")) null else e.optString("uuid", null)
        val toolUseId = if (e.isNull("toolUseId")) null else e.optString("toolUseId", null)
        val timestamp = if (e.isNull("timestamp")) null else e.optString("timestamp", null)
        // The has check makes an absent count null rather than the 0 that optInt would give.
        val outputTokens = if (e.has("outputTokens")) e.optInt("outputTokens") else null
        val truncatedChars = if (e.has("truncatedChars")) e.optInt("truncatedChars") else null
        // Sub-agent, command actions and file changes are kept as raw JSON strings, not decoded
        // here.
        val codexSubagentJson = e.optJSONObject("codexSubagent")
        val cmdActionsJson = e.optJSONArray("commandActions")
        val cmdSource = if (e.isNull("commandSource")) null else e.optString("commandSource", null)
        val fileChangesJson = e.optJSONArray("fileChanges")
        val fileChangeStatus = if (e.isNull("fileChangeStatus")) null else e.optString("fileChangeStatus", null)
        val hiddenOnOfficialWindow = e.optBoolean("hiddenOnOfficialWindow", false)
        return CCEntry(
            kind = kind,
            text = text,
            name = name,
            inputJson = inputJson,
            isError = isError,
            subtype = subtype,
            uuid = uuid,
            toolUseId = toolUseId,
            timestamp = timestamp,
            outputTokens = outputTokens,
            truncatedChars = truncatedChars,
            media = mediaJson?.let { ccTranscriptMedia(it) },
            commandActionsJson = cmdActionsJson?.toString(),
            commandSource = cmdSource,
            fileChangesJson = fileChangesJson?.toString(),
            codexSubagentJson = codexSubagentJson?.toString(),
            fileChangeStatus = fileChangeStatus,
            hiddenOnOfficialWindow = hiddenOnOfficialWindow,
            questionReplies = CodexQuestionReply.listFromJson(e.optJSONArray("questionReplies"))
        )
    }

    /**
     * Camel-case keys win over their snake-case aliases when both are present. Width and height of
     * 0, negative or missing become null. Nested attachments are decoded the same way, and array
     * entries that are not objects are dropped.
     */
    private fun ccTranscriptMedia(j: JSONObject): CCMedia {
        return CCMedia(
            mediaId = j.strOrNull("mediaId") ?: j.strOrNull("media_id"),
            url = j.strOrNull("url"),
            filename = j.strOrNull("filename"),
            mimeType = j.strOrNull("mimeType") ?: j.strOrNull("mime_type"),
            sizeBytes = if (j.has("sizeBytes")) j.optLong("sizeBytes") else null,
            thumbUrl = j.strOrNull("thumbUrl"),
            thumbMediaId = j.strOrNull("thumbMediaId") ?: j.strOrNull("thumbId"),
            thumbnailUrl = j.strOrNull("thumbnailUrl") ?: j.strOrNull("thumbnail_url"),
            thumbnailMediaId = j.strOrNull("thumbnailMediaId") ?: j.strOrNull("thumbnail_media_id"),
            encrypted = j.optBoolean("encrypted", false),
            e2eSessionId = j.strOrNull("e2eSessionId"),
            width = j.optInt("width", 0).takeIf { it > 0 },
            height = j.optInt("height", 0).takeIf { it > 0 },
            state = j.strOrNull("state"),
            kind = j.strOrNull("kind"),
            attachments = j.optJSONArray("attachments")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { ccTranscriptMedia(it) }
                }
            },
            attachmentsOnly = j.optBoolean("attachmentsOnly", false)
        )
    }

    // Turns a map of path -> change into an array of {path, kind, diff} objects.
    private fun normalizeFileChanges(raw: Any?): String {
        // An array is passed through unchanged; a map like {"a.kt":{"type":"add","content":"x"}}
        // becomes [{"path":"a.kt","kind":{"type":"add"},"diff":"x"}]. Any other input, including
        // null, gives "[]".
        if (raw is JSONArray) return raw.toString()
        if (raw is JSONObject) {
            val out = JSONArray()
            val it = raw.keys()
            while (it.hasNext()) {
                val key = it.next()
                // Paths whose value is not an object are left out of the result.
                val entry = raw.optJSONObject(key) ?: continue
                val kind = JSONObject()
                // A missing or empty type counts as "update".
                kind.put("type", entry.optString("type").ifEmpty { "update" })
                // move_path is copied only when it holds a real value, never a JSON null.
                entry.opt("move_path")?.let { move ->
                    if (move != JSONObject.NULL && move != null) {
                        kind.put("move_path", move)
                    }
                }
                // The first non-empty of unified_diff, content and diff is used; with none of them
                // the diff is "".
                val diff = entry.optString("unified_diff").ifEmpty {
                    entry.optString("content").ifEmpty { entry.optString("diff") }
                }
                out.put(JSONObject().put("path", key).put("kind", kind).put("diff", diff))
            }
            return out.toString()
        }
        return JSONArray().toString()
    }

    /**
     * Keys are tried in order, and the first one present with a non-null value wins.
     */
    internal fun ccStr(o: JSONObject, vararg keys: String): String? {
        for (k in keys) {
            if (o.has(k) && !o.isNull(k)) {
                return o.optString(k, null)
            }
        }
        return null
    }

    private fun JSONObject.ccStr(vararg keys: String): String? = ccStr(this, *keys)

    private fun JSONObject.strOrNull(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key, null)
    }

    /**
     * Null gives "", a string is returned as is, and an array is joined with newlines, using each
     * object's "text" or else its JSON form.
     */
    private fun ccContentToText(content: Any?): String {
        if (content == null) return ""
        if (content is String) return content
        if (content is JSONArray) {
            val parts = mutableListOf<String>()
            for (i in 0 until content.length()) {
                val item = content.opt(i)
                if (item is JSONObject) {
                    parts.add(item.optString("text", item.toString()))
                } else {
                    parts.add(item.toString())
                }
            }
            return parts.joinToString("\n")
        }
        if (content is JSONObject) return content.optString("text", content.toString())
        return content.toString()
    }

    suspend fun activateDevice(
        activationKey: String,
        bleDeviceId: String? = null
    ): JSONObject {
        val obj = JSONObject()
        obj.put("activationKey", activationKey)
        // A null device id is left out of the body rather than sent as null.
        if (bleDeviceId != null) obj.put("bleDeviceId", bleDeviceId)
        // The cast throws if the reply is not a JSON object.
        return post("/api/v1/devices/activate", obj) as JSONObject
    }

    suspend fun createBindingIntent(
        hardwareId: String,
        pairingNonce: String,
        account: SubscriptionAccount? = null
    ): JSONObject {
        val obj = JSONObject()
        obj.put("hardwareId", hardwareId)
        obj.put("pairingNonce", pairingNonce)
        return post("/api/v1/devices/bind-intents", obj, account = account) as JSONObject
    }

    suspend fun bindDevice(
        hardwareId: String,
        deviceName: String? = null,
        intentId: String,
        pairingNonce: String,
        account: SubscriptionAccount? = null
    ): JSONObject {
        val obj = JSONObject()
        obj.put("hardwareId", hardwareId)
        obj.put("intentId", intentId)
        obj.put("pairingNonce", pairingNonce)
        if (deviceName != null) obj.put("deviceName", deviceName)
        return post("/api/v1/devices/bind", obj, account = account) as JSONObject
    }

    suspend fun deleteDevice(deviceId: String) {
        delete("/api/v1/devices/$deviceId")
    }

    suspend fun getAccessoryMetadata(): List<AccessoryMetadata> {
        val obj = get("/api/v1/device-accessories") as JSONObject
        val arr = obj.optJSONArray("accessories") ?: JSONArray()
        val result = mutableListOf<AccessoryMetadata>()
        for (i in 0 until arr.length()) {
            val j = arr.optJSONObject(i) ?: continue
            val instanceKey = j.optString("instanceKey")
            val deviceId = j.optString("deviceId")
            // optString gives "" for a missing key, so entries without both ids are skipped.
            if (instanceKey.isBlank() || deviceId.isBlank()) continue
            result.add(
                AccessoryMetadata(
                    instanceKey = instanceKey,
                    deviceId = deviceId,
                    customName = ccStr(j, "customName", "custom_name"),
                    userNumber = ccStr(j, "userNumber", "user_number"),
                    note = ccStr(j, "note"),
                    shareSessionLabels = j.optBoolean("shareSessionLabels"),
                )
            )
        }
        return result
    }

    suspend fun saveAccessoryMetadata(
        instanceKey: String,
        deviceId: String,
        customName: String?,
        userNumber: String?,
        note: String?,
        shareSessionLabels: Boolean,
        collisionPolicy: String,
    ): AccessoryMetadata {
        // The key is encoded because it forms a path segment, so characters such as "/" cannot
        // split the path.
        val encoded = URLEncoder.encode(instanceKey, Charsets.UTF_8.name())
        val body = JSONObject().apply {
            put("deviceId", deviceId)
            // org.json drops a key when given a Kotlin null, so JSONObject.NULL keeps these keys
            // present as explicit nulls.
            put("customName", customName ?: JSONObject.NULL)
            put("userNumber", userNumber ?: JSONObject.NULL)
            put("note", note ?: JSONObject.NULL)
            put("shareSessionLabels", shareSessionLabels)
            put("collisionPolicy", collisionPolicy)
        }
        val raw = put("/api/v1/device-accessories/$encoded", body) as JSONObject
        // The reply may wrap the record in "accessory" or be the record itself.
        val j = raw.optJSONObject("accessory") ?: raw
        // Ids and the share flag fall back to the values sent; the text fields become null when
        // the reply omits them.
        return AccessoryMetadata(
            instanceKey = j.optString("instanceKey", instanceKey),
            deviceId = j.optString("deviceId", deviceId),
            customName = ccStr(j, "customName", "custom_name"),
            userNumber = ccStr(j, "userNumber", "user_number"),
            note = ccStr(j, "note"),
            shareSessionLabels = j.optBoolean("shareSessionLabels", shareSessionLabels),
        )
    }

    /**
     * Saves [record]'s metadata under [accountMetadataKey] (else its instance key). A Device ID that
     * another accessory already holds comes back (HTTP 409) as that accessory's record, marked
     * [AccessoryMetadata.collision], instead of failing.
     */
    suspend fun upsertAccessoryMetadata(
        record: AccessoryRecord,
        collisionPolicy: String,
        accountMetadataKey: String?,
    ): AccessoryMetadata = try {
        saveAccessoryMetadata(
            accountMetadataKey ?: record.instanceKey, requireNotNull(record.deviceId), record.customName,
            record.userNumber, record.note, record.shareSessionLabels, collisionPolicy,
        )
    } catch (e: Exception) {
        val body = Regex("^HTTP 409: (.*)$", RegexOption.DOT_MATCHES_ALL).find(e.message.orEmpty())?.groupValues?.get(1)
        val reply = body?.let { runCatching { JSONObject(it) }.getOrNull() }
        val j = reply?.optJSONObject("existing") ?: reply?.optJSONObject("accessory") ?: throw e
        AccessoryMetadata(
            instanceKey = j.optString("instanceKey"),
            deviceId = j.optString("deviceId"),
            customName = ccStr(j, "customName", "custom_name"),
            userNumber = ccStr(j, "userNumber", "user_number"),
            note = ccStr(j, "note"),
            shareSessionLabels = j.optBoolean("shareSessionLabels"),
            collision = true,
        )
    }

    suspend fun removeAccessoryMetadata(instanceKey: String) {
        delete("/api/v1/device-accessories/${URLEncoder.encode(instanceKey, Charsets.UTF_8.name())}")
    }

    suspend fun ringPreorderStatus(): Boolean {
        val obj = get("/api/v1/ring/preorder/status") as JSONObject
        // A missing flag reads as not registered.
        return obj.optBoolean("registered", false)
    }

    // Ring preorder
    suspend fun ringPreorder(source: String): RingPreorderResult {
        val json = JSONObject().apply { put("source", source) }
        val result = post("/api/v1/ring/preorder", json)
        return RingPreorderResult(
            already = result.optBoolean("already", false),
            email = result.optString("email", "")
        )
    }

    suspend fun membershipArrivals(account: SubscriptionAccount?): JSONObject {
        return get("/api/v1/billing/membership-arrivals", account = account)
    }

    /** Marks a membership arrival as consumed and returns its `arrival` object, if any. */
    suspend fun consumeMembershipArrival(id: String, account: SubscriptionAccount?): JSONObject? {
        val result = post("/api/v1/billing/membership-arrivals/$id/consume", JSONObject(), account = account)
        // Null when the response carries no "arrival" object.
        return result.optJSONObject("arrival")
    }

    suspend fun getSubscription(): SubscriptionInfo {
        val json = get("/api/v1/billing/subscription")
        // A payload that decode rejects as null surfaces as IllegalStateException, not as an empty
        // SubscriptionInfo.
        return SubscriptionPayload.decode(json)
            ?: throw IllegalStateException("Subscription response is incomplete")
    }

    suspend fun getUsage(): JSONObject {
        return get("/api/v1/billing/usage")
    }

    suspend fun createCheckout(planId: String, account: SubscriptionAccount? = null): String {
        val json = JSONObject().apply { put("plan", planId) }
        val result = post("/api/v1/billing/checkout", json, account = account)
        // Returns an empty string when the response has no url, so callers must check for empty
        // before opening it.
        return result.optString("url", "")
    }

    suspend fun getPortalUrl(account: SubscriptionAccount? = null): String {
        val result = post("/api/v1/billing/portal", account = account)
        return result.optString("url", "")
    }

    suspend fun verifyGooglePlayPurchase(
        endpointPath: String,
        purchase: GooglePlayPurchase,
        account: SubscriptionAccount
    ): JSONObject {
        // Both checks keep a caller-supplied path from naming another host for the purchase token.
        // A failing check throws IllegalArgumentException before any request is made.
        require(endpointPath.startsWith("/api/")) { "Play verifier path must be relative" }
        require(!endpointPath.contains("://")) { "Play verifier path must not contain a host" }
        val json = JSONObject()
            .put("productId", purchase.productId)
            .put("purchaseToken", purchase.purchaseToken)
            .apply {
                // A null orderId is left out of the body rather than sent as JSON null.
                purchase.orderId?.let { put("orderId", it) }
                put("packageName", purchase.packageName)
            }
        return post(endpointPath, json, account = account)
    }

    suspend fun getAccountStats(): AccountStats {
        return parseAccountStats(getAccountStatsJson())
    }

    /** Raw `/api/v1/account/stats` body; `tz` is the local UTC offset in minutes. */
    suspend fun getAccountStatsJson(): JSONObject {
        // The offset at the current instant includes daylight saving. Milliseconds divide to
        // minutes, e.g. UTC+5:30 gives 19,800,000 / 60000 = 330, and UTC-8 gives -480.
        val tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
        return get("/api/v1/account/stats?tz=$tzOffset")
    }

    /** Maps [getAccountStatsJson] output to [AccountStats]. */
    fun parseAccountStats(json: JSONObject): AccountStats {
        val heatmap = buildList {
            // A missing heatmap array yields an empty list. A non-object entry, or one without
            // "day", throws JSONException.
            val arr = json.optJSONArray("heatmap") ?: return@buildList
            for (i in 0 until arr.length()) {
                val d = arr.getJSONObject(i)
                add(
                    UsageHeatmapDay(
                        day = d.getString("day"),
                        voiceChars = d.optInt("voiceChars"),
                        codingTurns = d.optInt("codingTurns"),
                        level = d.optInt("level"),
                        ccTurns = if (d.has("ccTurns") && !d.isNull("ccTurns")) d.optInt("ccTurns") else null,
                        codexTurns = if (d.has("codexTurns") && !d.isNull("codexTurns")) d.optInt("codexTurns") else null,
                        grokTurns = if (d.has("grokTurns") && !d.isNull("grokTurns")) d.optInt("grokTurns") else null,
                        cursorTurns = if (d.has("cursorTurns") && !d.isNull("cursorTurns")) d.optInt("cursorTurns") else null,
                    )
                )
            }
        }

        // "voice" and "level" are required, so getJSONObject throws if either is absent. "usage"
        // and "coding" become null instead.
        val v = json.getJSONObject("voice")
        val voice = UsageVoiceStats(
            totalChars = v.optInt("totalChars"),
            totalWords = v.optInt("totalWords"),
            totalCount = v.optInt("totalCount"),
            monthChars = v.optInt("monthChars"),
            bleShare = v.optDouble("bleShare", 0.0),
            savedMinutes = v.optInt("savedMinutes"),
            savedSeconds = v.optInt("savedSeconds"),
            streakDays = v.optInt("streakDays"),
        )

        val app = json.optJSONObject("usage")?.let { u ->
            UsageAppStats(
                activeDays = u.optInt("activeDays"),
                currentStreak = u.optInt("currentStreak"),
                monthActiveDays = u.optInt("monthActiveDays"),
            )
        }

        val coding = json.optJSONObject("coding")?.let { c ->
            UsageCodingStats(
                activeDays = c.optInt("activeDays"),
                sessions = c.optInt("sessions"),
                longestStreak = c.optInt("longestStreak"),
                currentStreak = c.optInt("currentStreak"),
                ccShare = c.optDouble("ccShare", 0.0),
                codexShare = if (c.has("codexShare") && !c.isNull("codexShare")) c.optDouble("codexShare") else null,
                grokShare = if (c.has("grokShare") && !c.isNull("grokShare")) c.optDouble("grokShare") else null,
                cursorShare = if (c.has("cursorShare") && !c.isNull("cursorShare")) c.optDouble("cursorShare") else null,
                topModel = if (c.isNull("topModel")) null else c.optString("topModel"),
            )
        }

        val lv = json.getJSONObject("level")
        val level = UsageLevelInfo(
            current = lv.optInt("current", 1),
            progress = lv.optDouble("progress", 0.0),
        )

        return AccountStats(
            heatmap = heatmap,
            voice = voice,
            usage = app,
            coding = coding,
            level = level,
        )
    }

    // ── Skill Preferences ──────────────────────────────────────────────────

    suspend fun getSkillPreferences(mode: String): List<SkillPreference> {
        val json = get("/api/v1/skills/device-preferences?mode=$mode")
        // A missing "preferences" array yields an empty list.
        val arr = json.optJSONArray("preferences") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            SkillPreference(
                skillId = obj.optString("skillId", ""),
                enabled = obj.optBoolean("enabled", true),
                mode = obj.optString("mode", mode),
            )
        }
    }

    suspend fun updateSkillPreferences(preferences: List<SkillPreference>) {
        val arr = JSONArray()
        preferences.forEach { pref ->
            arr.put(
                JSONObject().apply {
                    put("skillId", pref.skillId)
                    put("enabled", pref.enabled)
                    put("mode", pref.mode)
                }
            )
        }
        val json = JSONObject().apply { put("preferences", arr) }
        put("/api/v1/skills/device-preferences", json)
    }

    /** Registers a push token for this device with the given account. */
    suspend fun registerPushToken(token: String, platform: String, account: SubscriptionAccount) {
        post("/api/v1/push/token", JSONObject().apply {
            put("token", token)
            put("platform", platform)
            put("deviceId", e2eKeyStore.deviceId())
            put("appVersion", "3.1.10")
            // Every locale that is not zh is reported as "en".
            put("locale", if (com.belmevo.app.util.L10n.isZh()) "zh" else "en")
        }, account = account)
    }

    /** Fetches one push event in the current locale. */
    suspend fun pushEvent(id: String, account: SubscriptionAccount): JSONObject =
        get("/api/v1/push/events/${android.net.Uri.encode(id)}?locale=${if (com.belmevo.app.util.L10n.isZh()) "zh" else "en"}", account = account)

    /** Reads push events, narrowed to [target]'s session when one is given. */
    suspend fun pushEvents(target: com.belmevo.app.service.PushSessionPolicy.Target? = null, account: SubscriptionAccount): JSONObject =
        get(
            buildString {
                // Uri.encode escapes "&", "=" and "/", so a value cannot add query parameters or
                // change the path.
                append("/api/v1/push/events")
                // The "?" is added only when target is non-null. The pi and kap branches below
                // also need a non-null target, so their leading "&" always follows it.
                target?.let {
                    append("?source=${android.net.Uri.encode(it.source)}")
                    append("&sessionId=${android.net.Uri.encode(it.sessionId)}")
                    if (it.sourceDeviceId.isNotBlank()) {
                        append("&sourceDeviceId=${android.net.Uri.encode(it.sourceDeviceId)}")
                    }
                }
                if (target?.source == "pi") {
                    // For pi sources, a blank runtimeKind is sent as "rpc".
                    append("&runtimeKind=${android.net.Uri.encode(target.runtimeKind.ifBlank { "rpc" })}")
                    if (target.piOwnerEpoch.isNotBlank()) append("&piOwnerEpoch=${android.net.Uri.encode(target.piOwnerEpoch)}")
                }
                // This is appended after the pi parameters. A pi target that also has a kap owner
                // therefore carries runtimeKind twice in the query.
                target?.kapOwner()?.let { owner ->
                    append("&runtimeKind=kap&kapOwner=${android.net.Uri.encode(owner.toString())}")
                }
            },
            account = account,
        )

    /** Marks the given push events read. */
    suspend fun markPushRead(ids: List<String>, account: SubscriptionAccount): JSONObject =
        post("/api/v1/push/read", JSONObject().put("eventIds", org.json.JSONArray(ids)), account = account)

    /** Settles the push delivery with the given id. */
    suspend fun settlePushDelivery(id: String, account: SubscriptionAccount) {
        post("/api/v1/push/deliveries/${android.net.Uri.encode(id)}/settle", account = account)
    }

    /** Removes this device's push token. */
    suspend fun unregisterPushToken(token: String, account: SubscriptionAccount? = null) {
        delete("/api/v1/push/token", JSONObject().put("token", token), account)
    }

    /** Reports this device's selected push session; null clears it. */
    suspend fun reportPushSelection(
        target: com.belmevo.app.service.PushSessionPolicy.Target?,
        revision: Long,
        account: SubscriptionAccount,
    ): JSONObject {
        // A non-null target must belong to the calling account, or this throws
        // IllegalArgumentException. Clearing with null is allowed for any account.
        require(target == null || target.accountId == account.userId)
        return put("/api/v1/push/selected-session", JSONObject().apply {
            put("deviceId", e2eKeyStore.deviceId())
            put("revision", revision)
            // org.json drops the key when put is given a Kotlin null. JSONObject.NULL keeps
            // "target" in the body as an explicit JSON null.
            if (target == null) put("target", JSONObject.NULL)
            else put("target", JSONObject().apply {
                put("source", target.source)
                put("sessionId", target.sessionId)
                if (target.sourceDeviceId.isNotBlank()) put("sourceDeviceId", target.sourceDeviceId)
                if (target.source == "pi") {
                    put("runtimeKind", target.runtimeKind.ifBlank { "rpc" })
                    if (target.piOwnerEpoch.isNotBlank()) put("piOwnerEpoch", target.piOwnerEpoch)
                }
                // This runs after the pi branch, and put replaces existing keys. A kap owner
                // therefore overrides any "rpc" runtimeKind set above.
                target.kapOwner()?.let {
                    put("runtimeKind", "kap")
                    put("kapOwner", it)
                }
            })
        }, account)
    }

    /** Reports whether [target]'s session is visible on this device. */
    suspend fun reportPushVisibility(
        target: com.belmevo.app.service.PushSessionPolicy.Target,
        visible: Boolean,
        account: SubscriptionAccount,
        observedAt: Long,
    ) {
        post("/api/v1/push/visibility", JSONObject().apply {
            put("deviceId", e2eKeyStore.deviceId())
            put("source", target.source)
            put("sessionId", target.sessionId)
            if (target.sourceDeviceId.isNotBlank()) put("sourceDeviceId", target.sourceDeviceId)
            if (target.source == "pi") {
                put("runtimeKind", target.runtimeKind.ifBlank { "rpc" })
                if (target.piOwnerEpoch.isNotBlank()) put("piOwnerEpoch", target.piOwnerEpoch)
            }
            target.kapOwner()?.let {
                put("runtimeKind", "kap")
                put("kapOwner", it)
            }
            put("visible", visible)
            put("observedAt", observedAt)
        }, account = account)
    }

    /**
     * POST /api/v1/unbind/[mode]. Sends `instanceId` in the body when one is given,
     * otherwise no body. Returns `purgeAfter`, or an empty string when absent.
     */
    suspend fun unbindMode(mode: String, instanceId: String? = null): String {
        // A null instanceId gives a null body, so the POST carries no JSON.
        val body = instanceId?.let { id ->
            JSONObject().apply { put("instanceId", id) }
        }
        val json = post("/api/v1/unbind/$mode", body)
        return json.optString("purgeAfter", "")
    }

    /**
     * GET /api/v1/unbind/pending — the pending unbind rows. Returns an empty list
     * when the `pending` field is absent; entries that are not objects are skipped.
     */
    suspend fun getUnbindPending(): List<PendingUnbind> {
        val json = get("/api/v1/unbind/pending")
        val arr = json.optJSONArray("pending") ?: JSONArray()
        // Non-object entries are skipped, so the result can be shorter than the array.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            PendingUnbind(
                mode = o.optString("mode", ""),
                instanceRef = if (o.isNull("instanceRef")) null
                else o.optString("instanceRef"),
                unboundAt = o.optString("unboundAt", ""),
                purgeAfter = o.optString("purgeAfter", ""),
            )
        }
    }

    /** Emits [unbindRestored] when a response reports `restored`. */
    private fun emitRestoredIfAny(json: JSONObject) {
        // tryEmit is used because this is not a suspend function. The buffer policy above means it
        // never fails.
        if (json.optBoolean("restored", false)) _unbindRestored.tryEmit(Unit)
    }

    /**
     * POST /api/v1/pairing/bind — binds a pairing code. Returns the ok flag, wsUrl,
     * token and subdomain.
     */
    suspend fun bindPairingCode(code: String): PairingBindResult {
        val json = post(
            "/api/v1/pairing/bind",
            JSONObject().apply { put("code", code) },
        )
        // This runs before the ok flag is read, so a restored response signals collectors whether
        // or not the bind succeeded.
        emitRestoredIfAny(json)
        return PairingBindResult(
            ok = json.optBoolean("ok", false),
            wsUrl = json.optString("wsUrl", ""),
            token = json.optString("token", ""),
            subdomain = json.optString("subdomain", ""),
        )
    }

    /**
     * POST /api/v1/instances/me/ensure-relay — ensures the account relay and returns its
     * instance id, subdomain, tokens, wsUrl and whether it is connected or was created.
     */
    suspend fun ensureRelay(): EnsureRelayResult {
        // Unlike unbindMode, this always sends a body, which is an empty JSON object.
        val json = post("/api/v1/instances/me/ensure-relay", JSONObject())
        return EnsureRelayResult(
            id = json.optString("id", ""),
            subdomain = json.optString("subdomain", ""),
            token = json.optString("token", ""),
            relayToken = json.optString("relayToken", ""),
            wsUrl = json.optString("wsUrl", ""),
            relayConnected = json.optBoolean("relayConnected", false),
            created = json.optBoolean("created", false),
        )
    }

    /**
     * Uploads [bytes] on the IO dispatcher. [owner] defaults to the account of the
     * current work device ticket.
     */
    suspend fun uploadMedia(
        bytes: ByteArray,
        filename: String,
        mimeType: String,
        owner: SubscriptionAccount = workDevices.ticket().account,
    ): UploadResult =
        withContext(Dispatchers.IO) {
            // The work runs on the IO dispatcher, so blocking upload work never occupies the
            // caller's thread.
            uploadMedia(owner, mimeType, filename, bytes)
        }

    /** Clears the renewed URL cache together with the other cached media state. */
    fun clearRenewedMediaUrls() {
        renewedMediaUrls.clear()
        renewalCoalescer.clear()
        goneMedia.clear()
        transcriptMediaFlights.clear()
        transcriptImages.clear()
    }

    /**
     * The storage user id may be null. It is passed through as is, so gone state is keyed per
     * user.
     */
    fun isMediaGone(url: String?, mediaId: String? = null): Boolean =
        goneMedia.isGone(currentUserIdForStorage(), MediaObjectIdentity.key(url, mediaId))

    fun markMediaGone(url: String?, mediaId: String? = null) =
        goneMedia.markGone(currentUserIdForStorage(), MediaObjectIdentity.key(url, mediaId))

    /**
     * With no storage user id, or on a cache miss, the original url is returned unchanged.
     */
    fun cachedFreshMediaUrl(url: String): String =
        currentUserIdForStorage()?.let { renewedMediaUrls.get(it, url) } ?: url

    suspend fun renewMediaUrl(url: String): String? = withContext(Dispatchers.IO) {
        renewMediaUrlBlock(url)
    }

    /**
     * Mints a fresh URL for [url]: through the media redirect for a media id,
     * through [voiceClipUrl] for a voice clip, and otherwise (or when that
     * fails) by signing [url] itself.
     *
     * A successful mint is stored in [renewedMediaUrls] under [account] with
     * [url] as the key, but only while [account] is still the current user.
     */
    internal suspend fun mintMediaUrl(
        url: String, kind: MediaUrlKind, account: String
    ): String? {
        // Any null here, whether from failure, an unacceptable result or another kind, falls
        // through to signing the URL itself.
        val minted = when (kind) {
            is MediaUrlKind.Media -> mintMediaUrlAttempt {
                mediaRedirectUrl(kind.id)
            }
            is MediaUrlKind.Voice -> mintMediaUrlAttempt { voiceClipUrl(kind.clipId) }
            else -> null
        } ?: mintMediaUrlAttempt { signMediaUrlsOrNull(listOf(url))?.firstOrNull() }
        // No seeding under a changed account.
        if (minted == null || currentUserIdForStorage() != account) return null
        renewedMediaUrls.put(account, url, minted)
        return minted
    }

    /**
     * One isolated mint attempt. Failures and unacceptable results come back
     * as null so the caller can fall back. A cancellation is rethrown only
     * when the coroutine's job is no longer active; otherwise it is absorbed
     * like any other failure.
     */
    private suspend fun mintMediaUrlAttempt(block: suspend () -> String?): String? =
        try {
            block()?.takeIf { MediaRenewalPolicy.isAcceptableRenewal(it) }
        } catch (e: CancellationException) {
            // A job that is still active means the cancellation came from inside the block, so it
            // counts as a failed attempt and the fallback runs. Once the job itself is cancelled,
            // it is rethrown so the coroutine stops.
            if (coroutineContext[Job]?.isActive == false) throw e
            null
        } catch (e: Exception) {
            null
        }

    /**
     * Fetches the media at [url] through [MediaRenewingFetch], renewing the
     * URL via [renewMediaUrl] when the fetch asks for it, and returns the
     * result together with the URL that served it.
     *
     * Throws [MediaRenewalException.ObjectGone] right away for media already
     * known to be gone; a gone result from the fetch is remembered, but only
     * if the account has not changed meanwhile.
     */
    suspend fun <T> fetchMedia(
        url: String, fetch: suspend (String) -> MediaFetchOutcome<T>
    ): Pair<T, String> {
        if (isMediaGone(url)) throw MediaRenewalException.ObjectGone()
        // Captured before the fetch so that a gone mark can be dropped if the user switched
        // meanwhile.
        val account = currentUserIdForStorage()
        // The url declared inside this try shadows the parameter, but the catch sees the original,
        // so a gone mark is keyed by the URL the caller passed, not the cached one.
        try {
            // A recently renewed URL, if cached, is used as the initial URL.
            val url = cachedFreshMediaUrl(url)
            return MediaRenewingFetch.run(url,
                renew = { renewMediaUrl(it) }, fetch = fetch)
        } catch (error: MediaRenewalException.ObjectGone) {
            // The miss is not remembered past the account boundary.
            if (currentUserIdForStorage() == account) markMediaGone(url)
            throw error
        }
    }

    /**
     * mintMediaUrl uses the default, so minting never records a gone mark.
     */
    private suspend fun mediaRedirectUrl(id: String, markGoneOn404: Boolean = false): String? {
        val urlString = "https://api.media-host.example/api/media/${Uri.encode(id)}"
        val request = addAuth(Request.Builder().url(urlString)).get().build()
        mediaRenewClient.newCall(request).execute().use { response ->
            // A 404 means the server reports the object as gone; remember it
            // for this media id when the caller asks for that.
            if (markGoneOn404 && response.code == 404) markMediaGone(url = null, mediaId = id)
            // Only 301, 302 and 307 yield a URL; any other code, including a 404 after marking,
            // gives null. A missing Location also gives null.
            if (response.code != 302 && response.code != 301 && response.code != 307) return null
            return response.header("Location")
        }
    }

    /** A fresh playable URL of [account]'s voice clip [clipId]; throws when there is none. */
    suspend fun accountVoiceURL(clipId: String, account: SubscriptionAccount): String = withContext(Dispatchers.IO) {
        voiceClipUrl(clipId, account) ?: throw IOException("voice_clip_url_unavailable")
    }

    private suspend fun voiceClipUrl(clipId: String, account: SubscriptionAccount? = null): String? {
        val req = addAuth(
            Request.Builder().url("https://api.service.example/api/v1/voice-clips/" + Uri.encode(clipId)),
            account,
        ).get().build()
        mediaRenewClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val text = resp.body?.string() ?: return null
            return JSONObject(text).optString("url").takeIf { it.isNotBlank() }
        }
    }

    suspend fun signMediaUrls(urls: List<String>): List<String?> {
        // On any failure the result still has one null per input URL, so callers can zip it with
        // their list.
        return signMediaUrlsOrNull(urls) ?: urls.map { null }
    }

    private suspend fun signMediaUrlsOrNull(urls: List<String>): List<String?>? {
        val body = JSONObject().put("urls", JSONArray(urls)).toString()
            .toRequestBody(JSON_TYPE)
        val req = addAuth(
            Request.Builder().url("https://api.service.example/api/media/sign")
        ).post(body).build()
        mediaRenewClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val arr = JSONObject(resp.body?.string() ?: "{}").optJSONArray("urls")
                ?: return null
            // A length mismatch returns null rather than guessing, so each signed URL always lines
            // up with its input by index.
            if (arr.length() != urls.size) return null
            return urls.indices.map { index ->
                if (arr.isNull(index)) null
                else arr.optString(index).takeIf { it.isNotBlank() }
            }
        }
    }

    /**
     * Resolves a transcript media address. Raw URLs that are not on the API host,
     * or that come without a UUID media id, are returned unchanged; otherwise the
     * media id is resolved through the redirect endpoint.
     */
    internal suspend fun transcriptMediaAddress(
        mediaId: String?,
        rawUrl: String?,
    ): String? {
        val parsedUrl = rawUrl
            ?.takeIf(String::isNotBlank)
            ?.toHttpUrlOrNull()
        val opaqueMediaId = mediaId?.takeIf { id ->
            runCatching { UUID.fromString(id) }.isSuccess
        }
        // A parseable URL is kept as is when it points off the API host, or when there is no UUID
        // media id to resolve it by.
        if (parsedUrl != null &&
            (parsedUrl.host.lowercase(Locale.ROOT) != "api.service.example" ||
                opaqueMediaId == null)
        ) {
            return rawUrl
        }
        // With no usable URL and no UUID id there is nothing to resolve, so rawUrl, which may be
        // null or blank, is passed back.
        if (opaqueMediaId == null) return rawUrl

        if (isMediaGone(null, opaqueMediaId)) return null
        // A redirect target is dropped, giving null, unless MediaRenewalPolicy accepts it.
        return mediaRedirectUrl(opaqueMediaId, markGoneOn404 = true)
            ?.takeIf(MediaRenewalPolicy::isAcceptableRenewal)
    }

    /**
     * Resolves the address of a transcript media item (or its thumbnail) on the IO dispatcher.
     */
    suspend fun resolveTranscriptMedia(
        engine: String,
        sessionId: String,
        media: CCMedia,
        preferThumbnail: Boolean,
    ): String? = withContext(Dispatchers.IO) {
        resolveTranscriptMedia(engine, preferThumbnail, media, sessionId)
    }

    suspend fun uploadBridgeMedia(engine: String, bytes: ByteArray, filename: String, mimeType: String, sessionId: String): UploadResult = withContext(Dispatchers.IO) {
        val e2eEngages = prefs.e2eProtectionRequired
        val payloadBytes = if (e2eEngages) {
            // If no content key exists after ensureSessionKey, this throws rather than falling
            // back to a plaintext upload.
            e2eKeyStore.ensureSessionKey(this@QuanemexCloudAPI, engine, sessionId)
            val cek = e2eKeyStore.cekOrNull(engine, sessionId)
                ?: throw E2EMissingSessionKeyException(engine, sessionId)
            E2ECrypto.sealBytes(bytes, cek, "$sessionId|0|media")
        } else bytes

        // When encrypted, the real name and type are replaced in the request, but UploadResult
        // still reports the caller's originals.
        val uploadFilename = if (e2eEngages) "cipher.bin" else filename
        val uploadMimeType = if (e2eEngages) "application/octet-stream" else mimeType
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", uploadFilename, payloadBytes.toRequestBody(uploadMimeType.toMediaTypeOrNull()))
            .build()

        val builder = Request.Builder().url("https://api.service.example/api/v1/$engine/media/upload")
        if (e2eEngages) builder.header("X-Quanemex-E2E", "v1")

        val request = addAuth(builder)
            .post(multipart)
            .build()

        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: "{}"
        if (!response.isSuccessful) {
            throw Exception("Bridge media upload HTTP ${response.code}: ${body.take(200)}")
        }

        val obj = JSONObject(body)
        val url = obj.optString("url", "")
        // A missing or empty "url" is treated as a failed upload even on HTTP success.
        if (url.isEmpty()) throw Exception("Bridge media upload: response missing url")
        UploadResult(
            url = url,
            mediaType = mimeType,
            filename = filename,
            size = obj.optLong("size", 0),
            degraded = obj.optBoolean("degraded", false),
            id = if (!obj.isNull("id")) obj.optString("id", null) else null,
            encrypted = e2eEngages
        )
    }

    /**
     * Encodes the `{url,filename,mimeType}` triple as an opaque
     * `quanemex-e2e-media:v1:<base64url JSON>` reference.
     */
    fun phoneMediaReference(
        url: String,
        filename: String,
        mimeType: String,
    ): String {
        // URL-safe Base64 without padding keeps the reference free of '+', '/' and '='.
        return "quanemex-e2e-media:v1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(
            JSONObject().apply {
                put("url", url)
                put("filename", filename)
                put("mimeType", mimeType)
            }.toString().toByteArray(Charsets.UTF_8)
        )
    }

    suspend fun checkVersion(appVersion: String): JSONObject = withContext(Dispatchers.IO) {
        get("/api/v1/app/version?version=${Uri.encode(appVersion)}")
    }

    suspend fun exportData(): String = withContext(Dispatchers.IO) {
        val request = addAuth(Request.Builder().url("https://api.service.example/api/v1/account/export"))
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                handleHttpAuthError(response.code, body)
                throw Exception("HTTP ${response.code}: $body")
            }
            body
        }
    }

    suspend fun deleteAccount() {
        delete("/api/v1/auth/account")
    }

    /**
     * Blank entries are dropped from the word list. A missing or non-positive limit never reaches
     * callers below 1: absent gives 20, and 0 or -5 become 1. Aliases stay null when the payload
     * has none.
     */
    private fun dictionarySnapshot(payload: JSONObject, fallbackVersion: Int): DictionarySnapshot {
        val array = payload.optJSONArray("words") ?: JSONArray()
        return DictionarySnapshot(
            words = (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) },
            version = payload.optInt("version", fallbackVersion),
            limit = payload.optInt("limit", 20).coerceAtLeast(1),
            aliases = payload.optJSONObject("aliases")?.let(DictionaryAliases::fromJson),
        )
    }

    suspend fun getDictionarySnapshot(): DictionarySnapshot =
        dictionarySnapshot(get("/api/v1/dictionary"), fallbackVersion = 0)

    suspend fun putDictionarySnapshot(
        words: List<String>,
        version: Int,
        aliases: Map<String, List<String>>,
    ): DictionarySnapshot {
        val payload = try {
            put(
                "/api/v1/dictionary",
                JSONObject()
                    .put("words", JSONArray(words))
                    .put("version", version)
                    .put("aliases", DictionaryAliases.toJson(aliases)),
            )
        } catch (e: Exception) {
            val message = e.message.orEmpty()
            // Only a failure whose message starts with the 409 prefix is treated as a version
            // conflict. Every other error is rethrown unchanged.
            if (!message.startsWith("HTTP 409:")) throw e
            // A version conflict carries the server's current snapshot as JSON after the status prefix.
            val conflict = runCatching {
                // The text after the prefix must parse as a JSON object. If it does not, the
                // original exception is rethrown rather than a conflict with an empty snapshot.
                JSONObject(message.substringAfter("HTTP 409: ").trim())
            }.getOrNull() ?: throw e
            // If the conflict body has no version, the version the client sent is used as the
            // fallback.
            throw DictionaryConflictException(dictionarySnapshot(conflict, version))
        }
        // If the response has no version field, the version that was just sent is reported back.
        return dictionarySnapshot(payload, version)
    }

    suspend fun getDictionaryWords(): List<String> =
        try {
            val payload = get("/api/v1/dictionary")
            val array = payload.optJSONArray("words") ?: JSONArray()
            (0 until array.length()).map { array.getString(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("QuanemexCloudAPI", "getDictionaryWords stub: ${e.message}")
            throw e
        }

    suspend fun addDictionaryWord(word: String) {
        val payload = JSONObject()
        payload.put("word", word)
        post("/api/v1/dictionary", payload)
    }

    suspend fun deleteDictionaryWord(word: String) {
        // The word is trimmed and then encoded as one path segment, so "my word " becomes
        // "my%20word".
        delete("/api/v1/dictionary/${Uri.encode(word.trim())}")
    }

    suspend fun sendTextFallback(
        content: String,
        sessionKey: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        val payload = JSONObject()
        payload.put("content", content)
        sessionKey?.let { payload.put("session_key", it) }

        try {
            val result = post("/api/v1/input/text", payload)
            result.optBoolean("accepted", false) || result.optString("response").isNotBlank()
        } catch (_: Exception) {
            // A failed first attempt is retried once with the content under "text" and without the
            // session key. If the retry also fails, that exception propagates.
            val fallback = JSONObject()
            fallback.put("text", content)
            val result = post("/api/v1/input/text", fallback)
            result.optBoolean("accepted", false) || result.optString("response").isNotBlank()
        }
    }

    suspend fun requestPlay(context: String): String {
        val payload = JSONObject()
            .put("context", context)
        val result = post("/api/v1/play", payload, httpClient = playClient)
        // A blank reply is raised as an error and never returned as an empty string.
        return result.optString("content").trim().ifBlank {
            throw IllegalStateException("PLAY returned an empty response")
        }
    }

    suspend fun uploadVoiceClip(
        id: String,
        file: File,
        transcript: String,
        durationMs: Long,
        recordedAtIso: String,
        mode: String,
        sessionKey: String?,
        source: String,
        account: SubscriptionAccount?,
        surface: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val bodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("id", id)
            .addFormDataPart("transcript", transcript)
            .addFormDataPart("duration_ms", durationMs.toString())
            .addFormDataPart("recorded_at", recordedAtIso)
            .addFormDataPart("mode", mode)
            .addFormDataPart("source", source)
        // Optional parts are left out entirely when null, not sent as empty fields.
        surface?.let { bodyBuilder.addFormDataPart("surface", it) }
        sessionKey?.let { bodyBuilder.addFormDataPart("session_key", it) }
        bodyBuilder.addFormDataPart(
            "audio",
            file.name,
            file.asRequestBody("application/octet-stream".toMediaType()),
        )
        val request = addAuth(Request.Builder().url("https://api.service.example/api/v1/voice/clips"), account)
            .post(bodyBuilder.build())
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A failure keeps both the status and the body, in the "HTTP <code>: <body>" form.
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}: $text")
            JSONObject(text)
        }
    }

    internal suspend fun polishDictation(
        text: String,
        hotwords: List<String> = emptyList(),
        account: SubscriptionAccount?,
        appCategory: String = "other",
    ): RemoteDictationPolishResult? = withContext(Dispatchers.IO) {
        polishDictationRequest(text, appCategory, hotwords, account ?: auth.requestAccount)
    }

    // ── Dictation quota ─────────────────────────────────────────────

    suspend fun dictationQuota(account: SubscriptionAccount? = null): RemoteDictationQuotaRow? =
        withContext(Dispatchers.IO) {
            try {
                val req = addAuth(Request.Builder().url("https://api.cloud-service.example/api/v1/dictation/quota"), account).get().build()
                client.newCall(req).execute().use { resp ->
                    if (resp.code != 200) return@withContext null
                    resp.body?.string()?.let { json ->
                        val payload = JSONObject(json)
                        checkRequestAccount(account)
                        RemoteDictationQuotaRow.decode(payload)
                    }
                }
            } catch (e: CancellationException) {
                // Only rethrow when the surrounding job itself was cancelled.
                if (coroutineContext[Job]?.isActive == false) throw e
                // Any other cancellation, such as one thrown inside the call while this job is
                // still active, counts as a failed fetch.
                null
            } catch (_: Exception) {
                // Network, HTTP and JSON parse failures all return null instead of throwing.
                null
            }
        }

    // ── Voice-clip history ──────────────────────────────────────────

    suspend fun patchVoiceClip(id: String, fields: JSONObject): JSONObject = patch(
        "/api/v1/voice-clips/${Uri.encode(id)}",
        fields,
    )

    /**
     * Fetches every page of up to 200 clips, following nextCursor, and appends them in the order
     * received. Errors from get, or a response without "clips", propagate.
     */
    suspend fun accountVoiceHistory(account: SubscriptionAccount?): JSONArray {
        val out = JSONArray()
        val seen = mutableSetOf<String>()
        var before: String? = null
        do {
            val query = "?limit=200" + (before?.let { "&before=${Uri.encode(it)}" } ?: "")
            val response = get("/api/v1/voice-clips$query", account = account)
            val items = response.getJSONArray("clips")
            for (index in 0 until items.length()) out.put(items.getJSONObject(index))
            // optString gives "" for a missing key and "null" for a JSON null, so both mean there
            // are no more pages.
            before = response.optString("nextCursor").takeIf { it.isNotBlank() && it != "null" }
            // Stops if the server hands back a cursor it already gave, which would otherwise loop
            // forever. The check throws IllegalStateException("invalid_history_cursor").
            check(before == null || seen.add(before)) { "invalid_history_cursor" }
        } while (before != null)
        return out
    }

    suspend fun accountVoiceClip(
        id: String,
        account: SubscriptionAccount?,
    ): JSONObject = get("/api/v1/voice-clips/${Uri.encode(id)}", account = account)

    suspend fun deleteAccountVoiceClip(id: String, account: SubscriptionAccount?) {
        delete("/api/v1/voice-clips/${Uri.encode(id)}", account = account)
    }

    // ── E2E policy ──────────────────────────────────────────────────

    /**
     * Typed view of the backend encryption policy. `confirmed` is null when the
     * response has no `confirmed` field or it is null.
     */
    data class E2EPolicyResponse(
        val enabled: Boolean,
        val revision: Int,
        val confirmed: Boolean?,
        val pendingEngines: List<String>,
    )

    /**
     * A missing "enabled" means enabled, and a missing "revision" means 0.
     */
    private fun decodeE2EPolicy(json: JSONObject): E2EPolicyResponse = E2EPolicyResponse(
        enabled = json.optBoolean("enabled", true),
        revision = json.optInt("revision", 0),
        confirmed = if (json.has("confirmed") && !json.isNull("confirmed"))
            json.optBoolean("confirmed") else null,
        pendingEngines = json.optJSONArray("pendingEngines").stringList(),
    )

    /** `GET /api/v1/e2e/policy`. */
    suspend fun e2eFetchPolicy(account: SubscriptionAccount? = auth.getRequestAccount()): E2EPolicyResponse =
        decodeE2EPolicy(get("/api/v1/e2e/policy", account = account))

    /** `PUT /api/v1/e2e/policy` with `{enabled}`. */
    suspend fun e2eSetPolicy(
        enabled: Boolean,
        account: SubscriptionAccount? = auth.getRequestAccount(),
    ): E2EPolicyResponse = decodeE2EPolicy(put("/api/v1/e2e/policy", JSONObject().put("enabled", enabled), account))

    // ── E2E device-key publish + read ────────────────────────────────

    /** Publishes this device's key data for [engine]. */
    suspend fun publishDeviceKey(
        engine: String,
        body: JSONObject,
        account: SubscriptionAccount? = auth.getRequestAccount(),
    ): JSONObject = post("/api/v1/$engine/device-keys", body, account = account)

    suspend fun getDeviceKeys(engine: String): JSONObject =
        try {
            get("/api/v1/$engine/device-keys")
        } catch (e: Exception) {
            // Failures are logged and return an empty object, so callers see the same result for
            // an error and for no keys.
            Log.w("QuanemexCloudAPI", "getDeviceKeys: ${e.message}")
            JSONObject()
        }

    // ── E2EE session keys ──────────────────────────────────────────────────────

    /**
     * GET /api/v1/<engine>/peer-keys?exclude=<deviceId> — fetch the other devices' pub keys.
     * Returns an empty object on error.
     */
    suspend fun getPeerKeys(engine: String, excludeDeviceId: String, account: SubscriptionAccount? = null): JSONObject {
        // Any failure, including a response that is not an object and fails the cast, yields an
        // empty object, so callers cannot tell "no peers" from an error.
        return try {
            val encoded = java.net.URLEncoder.encode(excludeDeviceId, "UTF-8")
            get("/api/v1/$engine/peer-keys?exclude=$encoded", account = account) as JSONObject
        } catch (e: CancellationException) {
            // Rethrow so coroutine cancellation is not turned into an empty result by the catch
            // below; on the JVM, kotlinx's CancellationException is this same type.
            throw e
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "getPeerKeys: ${e.message}")
            JSONObject()
        }
    }

    /** GET /api/v1/<engine>/session-keys?sessionId=X&deviceId=Y — fetch per-session pub keys. */
    suspend fun getSessionKeys(
        engine: String,
        sessionId: String,
        deviceId: String,
        account: SubscriptionAccount? = auth.getRequestAccount()
    ): JSONObject {
        return try {
            // Both query values are encoded, so ids holding "&" or "=" cannot split into extra
            // parameters.
            val enc = { s: String -> java.net.URLEncoder.encode(s, "UTF-8") }
            get("/api/v1/$engine/session-keys?sessionId=${enc(sessionId)}&deviceId=${enc(deviceId)}", account = account) as JSONObject
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "getSessionKeys: ${e.message}")
            JSONObject()
        }
    }

    /** POST /api/v1/<engine>/session-keys/batch — fetch stored session keys for multiple sessions in one request. */
    suspend fun getSessionKeysBatch(
        engine: String,
        sessionIds: List<String>,
        deviceId: String,
        account: SubscriptionAccount? = auth.getRequestAccount()
    ): JSONObject {
        return try {
            post("/api/v1/$engine/session-keys/batch", JSONObject().apply {
                put("deviceId", deviceId)
                // The list is sent as a JSON array; an empty list still sends "[]".
                put("sessionIds", JSONArray(sessionIds))
            }, account = account) as JSONObject
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "getSessionKeysBatch: ${e.message}")
            JSONObject()
        }
    }

    /** POST /api/v1/<engine>/session-keys — store a per-session pub key. */
    suspend fun postSessionKeys(engine: String, body: JSONObject): JSONObject {
        return try {
            post("/api/v1/$engine/session-keys", body) as JSONObject
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "postSessionKeys: ${e.message}")
            JSONObject()
        }
    }

    /** GET /api/v1/<engine>/support-grant — list support-access grants. */
    suspend fun getSupportGrants(engine: String): JSONObject {
        return try {
            get("/api/v1/$engine/support-grant") as JSONObject
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "getSupportGrants: ${e.message}")
            JSONObject()
        }
    }

    /** POST /api/v1/<engine>/support-grant — create or update a support-access grant. */
    suspend fun postSupportGrant(engine: String, body: JSONObject): JSONObject {
        return try {
            post("/api/v1/$engine/support-grant", body) as JSONObject
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "postSupportGrant: ${e.message}")
            JSONObject()
        }
    }

    /** DELETE /api/v1/<engine>/support-grant/<grantId> — revoke a support-access grant. */
    suspend fun deleteSupportGrant(engine: String, grantId: String): Boolean {
        return try {
            delete("/api/v1/$engine/support-grant/$grantId")
            // True only when delete() returned without throwing.
            true
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "deleteSupportGrant: ${e.message}")
            false
        }
    }

    /** GET /api/v1/voice-history — returns an empty list on error. */
    suspend fun getVoiceHistory(): List<VoiceHistoryRecord> {
        return try {
            val json = get("/api/v1/voice-history") as JSONObject
            // A response without "entries" gives an empty list rather than an error.
            val arr = json.optJSONArray("entries") ?: JSONArray()
            (0 until arr.length()).map { i ->
                val entry = arr.getJSONObject(i)
                // Fallbacks keep one missing field from dropping the entry: an entry at index 2
                // without "id" gets id "2", and a missing "duration" gives 0 ms. An element that
                // is not an object still throws and empties the whole list.
                VoiceHistoryRecord(
                    id = entry.optString("id", i.toString()),
                    transcript = entry.optString("transcript", ""),
                    durationSeconds = entry.optInt("duration", 0),
                    formattedTimestamp = entry.optString("createdAt", "")
                )
            }
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "getVoiceHistory stub: ${e.message}")
            emptyList()
        }
    }

    /**
     * Only non-blank parameters are added. For example, both set gives "?deviceId=a&sessionId=b",
     * and neither gives the bare path.
     */
    suspend fun getComputerStatus(sourceDeviceId: String = "", sessionId: String = ""): ComputerStatus {
        val q = mutableListOf<String>()
        if (sourceDeviceId.isNotBlank()) {
            q += "deviceId=" + android.net.Uri.encode(sourceDeviceId)
        }
        if (sessionId.isNotBlank()) {
            q += "sessionId=" + android.net.Uri.encode(sessionId)
        }
        val path = "/api/v1/computer/status" +
            if (q.isEmpty()) "" else "?" + q.joinToString("&")

        val response = this.get(path) as JSONObject
        val caps = response.optJSONObject("capabilities")

        // A missing "ok" counts as true and protocolVersion defaults to 1. Without a capabilities
        // object every capability is false.
        return ComputerStatus(
            ok = response.optBoolean("ok", true),
            online = response.optBoolean("online"),
            hasSyncedPaper = response.optBoolean("hasSyncedPaper"),
            lastFocusedSessionId = response.optString("lastFocusedSessionId"),
            protocolVersion = response.optInt("protocolVersion", 1),
            machineId = response.optString("machineId"),
            events = caps?.optBoolean("events") ?: false,
            queue = caps?.optBoolean("queue") ?: false,
            questions = caps?.optBoolean("questions") ?: false,
            approvals = caps?.optBoolean("approvals") ?: false,
            steer = caps?.optBoolean("steer") ?: false,
            promptMedia = caps?.optBoolean("promptMedia") ?: false
        )
    }

    @Throws(JSONException::class)
    suspend fun getComputerSessions(
        allowOfflineEmpty: Boolean = true,
        sourceDeviceId: String = ""
    ): ComputerSessionDirectory {
        val path = "/api/v1/computer/sessions" +
            if (sourceDeviceId.isBlank()) "" else "?deviceId=" + android.net.Uri.encode(sourceDeviceId)
        val response = this.get(path) as JSONObject
        val array = response.optJSONArray("sessions") ?: org.json.JSONArray()
        
        // A missing "ok" or "online" counts as true. Only an explicit ok=false fails here, or an
        // offline reply with no sessions when allowOfflineEmpty is false.
        if (response.optBoolean("ok", true) != true || (response.optBoolean("online", true) != true && array.length() <= 0 && allowOfflineEmpty != true)) {
            throw IllegalStateException("computer_sessions_unavailable")
        }
        
        val tempList = mutableListOf<ComputerSessionRow>()
        for (index in 0 until array.length()) {
            val row = array.getJSONObject(index)
            if (sourceDeviceId.isNotBlank()) {
                // Rows from a different machine than the requested one are rejected
                val rowDeviceId = row.optString("sourceDeviceId")
                // Rows with a blank sourceDeviceId are accepted. One mismatched row aborts the
                // whole listing.
                if (rowDeviceId.isNotBlank() && rowDeviceId != sourceDeviceId) {
                    throw IllegalStateException("session_machine_mismatch")
                }
            }
            
            val id = row.optString("id")
            val title = row.optString("title").takeIf { it.isNotBlank() }
            // A missing or non-numeric updatedAt yields the NaN default, which becomes null.
            val updatedAt = row.optDouble("updatedAt", Double.NaN).takeIf { !it.isNaN() }
            tempList.add(ComputerSessionRow(id, title, updatedAt))
        }
        
        var sidebar: ComputerSidebar? = null
        val sidebarJson = if (response.has("sidebar") && !response.isNull("sidebar")) {
            response.getJSONObject("sidebar")
        } else {
            null
        }
        
        if (sidebarJson != null) {
            // These getX calls throw JSONException when a required field is missing or mistyped,
            // which the @Throws declaration reflects.
            val itemsArray = sidebarJson.getJSONArray("items")
            val items = mutableListOf<ComputerSidebarItem>()
            val version = sidebarJson.getInt("version")
            
            for (index2 in 0 until itemsArray.length()) {
                val itemJson = itemsArray.getJSONObject(index2)
                val kind = itemJson.getString("kind")
                // Only folders carry sessionIds. Every other kind gets an empty list, so the inner
                // loop adds nothing.
                val sessionIds = if (kind == "folder") itemJson.getJSONArray("sessionIds") else org.json.JSONArray()
                
                val itemId = itemJson.getString("id")
                val pinned = itemJson.getBoolean("pinned")
                val sessionId = if (kind == "session") itemJson.getString("sessionId") else null
                val title = if (kind == "folder") itemJson.getString("title") else null
                val collapsed = if (kind == "folder") itemJson.getBoolean("collapsed") else false
                
                val idList = mutableListOf<String>()
                for (i in 0 until sessionIds.length()) {
                    idList.add(sessionIds.getString(i))
                }
                items.add(ComputerSidebarItem(kind, itemId, sessionId, title, pinned, collapsed, idList))
            }
            
            val parsedSidebar = ComputerSidebar(version, items)
            sidebar = parsedSidebar
            val validationIds = tempList.map { it.id }
            // The sidebar is checked against the session ids from this same response. An invalid
            // sidebar fails the whole call instead of being dropped.
            if (!parsedSidebar.isValid(validationIds)) {
                throw IllegalStateException("sidebar_unavailable")
            }
        }
        return ComputerSessionDirectory(tempList, sidebar)
    }

    suspend fun getCloudHistoryPage(
        session: String,
        before: String?,
        connectionMode: String
    ): JSONObject {
        // Any other mode throws IllegalArgumentException before a request is made.
        require(setOf("cloud", "myopenclaw", "myhermes").contains(connectionMode)) { "Failed requirement." }
        
        // The first page omits "before". Each page asks for at most 50 entries.
        val beforeQuery = if (before != null) "&before=" + android.net.Uri.encode(before) else ""
        val path = "/api/v1/chat/history?sessionKey=" + android.net.Uri.encode(session) + beforeQuery + "&limit=50&connectionMode=" + android.net.Uri.encode(connectionMode)
        
        val response = this.get(path) as JSONObject
        val modeInResponse = response.optString("connectionMode")
        // A mismatched connectionMode fails the call. The one exception is a "cloud" request whose
        // reply omits the field entirely: "" differs from "cloud", but the second clause is false,
        // so the reply is accepted.
        if ((modeInResponse != connectionMode && (connectionMode != "cloud" || response.has("connectionMode"))) != false) {
            throw IllegalStateException("Check failed.")
        }
        return response
    }

    @Throws(JSONException::class)
    suspend fun getComputerSession(id: String, sourceDeviceId: String = ""): ComputerSessionDetail {
        val encodedId = android.net.Uri.encode(id)
        val path = "/api/v1/computer/sessions/" + encodedId +
            if (sourceDeviceId.isBlank()) "" else "?deviceId=" + android.net.Uri.encode(sourceDeviceId)
        
        val response = this.get(path) as JSONObject
        val sessionObj = response.optJSONObject("session") ?: org.json.JSONObject()
        val array = sessionObj.optJSONArray("messages") ?: org.json.JSONArray()
        
        val sessionId = sessionObj.optString("id", id)
        val machineId = sessionObj.optString("machineId")
        // Null means the reply gave no "online" field, which is kept distinct from an explicit
        // false.
        val ready = if (response.has("online")) response.optBoolean("online") else null
        val title = sessionObj.optString("title").takeIf { it.isNotBlank() }
        val revision = sessionObj.optInt("revision", 0)
        
        val messages = mutableListOf<ComputerMessage>()
        for (index in 0 until array.length()) {
            val message = array.getJSONObject(index)
            // Only "error" and "tool" are kept as card types, and any other value becomes null.
            // Images are parsed only for rows without a card.
            val card = message.optString("card").takeIf { it == "error" || it == "tool" }
            val images = if (card == null) ComputerPaperImage.parseList(message.optJSONArray("images")) else emptyList<ComputerPaperImage>()
            
            val msgId = message.optString("id")
            val role = message.optString("role")
            val text = message.optString("text")
            val renderText = ComputerPaperImage.rowText(message, text, images)
            val errorInfo = ComputerErrorInfo.decode(message.optJSONObject("errorInfo"))
            val linkJson = if (card == "tool") message.optJSONObject("link")?.toString() else null
            // A missing or zero sentAt becomes null.
            val sentAt = message.optLong("sentAt").takeIf { it > 0L }
            

            messages.add(ComputerMessage(msgId, role, renderText, card, errorInfo, linkJson, images, sentAt))
        }
        
        val entriesArray = response.optJSONArray("pendingInteractions")
        val entries = if (entriesArray != null) {
            val list = mutableListOf<String>()
            for (i in 0 until entriesArray.length()) {
                // Entries that are not JSON objects are skipped. A missing pendingInteractions
                // array yields null rather than an empty list.
                val json = entriesArray.optJSONObject(i)?.toString()
                if (json != null) list.add(json)

            }
            list
        } else null
        
        return ComputerSessionDetail(sessionId, ready, machineId, title, messages, revision, entries)

    }

    suspend fun computerLinkDirectory(): List<PhoneComputerLinkEntry> =
        PhoneComputerLinkEntry.parseDirectory(get("/api/v1/computer-link/computers", timedClient(10)))

    suspend fun computerLinkActivity(before: Long?, limit: Int = 50): ComputerLinkActivityPage {
        val params = buildString {
            append("limit=$limit")
            // Without before, only limit is sent.
            if (before != null) append("&before=$before")
        }
        return ComputerLinkActivityPage.parse(
            get("/api/v1/computer-link/activity?$params", timedClient(10))
        )
    }

    suspend fun setComputerLink(
        deviceId: String,
        enabled: Boolean,
        expectedRevision: Int
    ): PhoneComputerLinkSetting {
        val body = JSONObject().put("enabled", enabled).put("expectedRevision", expectedRevision)
        // Turning the link off also sends access "off"; enabling sends no access field.
        if (!enabled) body.put("access", "off")
        // Uri.encode escapes "/" and other reserved characters, so a deviceId stays one path
        // segment.
        return PhoneComputerLinkSetting.parseAnswer(
            put("/api/v1/computer-link/settings/${Uri.encode(deviceId)}", body)
        ) ?: error("invalid_setting")
    }

    // 伺服器回 HTTP 503 且 error 為 stop_incomplete 時，回傳未完全停止的結果；其他錯誤照常拋出。
    suspend fun stopAllComputerLink(): StopAllResult = try {
            StopAllResult(
                complete = true,
                confirmations = StopAllResult.confirmations(
                    post(
                        "/api/v1/computer-link/stop-all",
                        JSONObject().put("disable", true),
                        timedClient(20)
                    )
                )
            )
        } catch (error: Exception) {
            // Only an error whose message has the "HTTP 503: <body>" form and whose JSON body has
            // error "stop_incomplete" becomes a partial result. Any other failure is rethrown
            // unchanged. DOT_MATCHES_ALL lets a multi-line body match.
            val body = Regex("^HTTP 503: (.*)$", RegexOption.DOT_MATCHES_ALL)
                .find(error.message ?: "")
                ?.groupValues
                ?.get(1)
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?.takeIf { it.optString("error") == "stop_incomplete" }
                ?: throw error
            StopAllResult(
                complete = false,
                confirmations = StopAllResult.confirmations(body)
            )
        }

    // ── 二步驗證（兩步驟認證）──────────────────────────────────
    // 伺服器回 404 時回 null，其他錯誤照常拋出。

    suspend fun mfaStatus(): TwoFactorStatus? = try {
        TwoFactorStatus.parse(get("/api/v1/account/mfa/status", timedClient(10)))
    } catch (e: Exception) {
        if (ComputerLinkHttpError.parse(e).status == 404) null else throw e
    }

    suspend fun mfaRecoveryCodes(): List<String> {
        val data = post("/api/v1/account/mfa/recovery-codes", JSONObject(), timedClient(15))
        val arr = data.optJSONArray("codes") ?: JSONArray()
        // Blank or missing entries are dropped. If none remain, it throws with the same "HTTP
        // <code>: <body>" message form used for server errors, so callers can parse both the same
        // way.
        return (0 until arr.length()).mapNotNull { arr.optString(it).takeIf(String::isNotBlank) }
            .ifEmpty { throw Exception("HTTP 503: {\"error\":\"mfa_unavailable\"}") }
    }

    suspend fun mfaDisable(): Int {
        val data = post("/api/v1/account/mfa/disable", JSONObject(), timedClient(20))
        return data.optInt("computersTurnedOff", 0)
    }

    /** 以指定的 bearer 驗證恢復碼，在 IO 執行緒上執行。 */
    suspend fun mfaRecover(code: String, bearer: String): Int = withContext(Dispatchers.IO) {
        // The backup-code request of MfaRecover.kt, with its error mapping.
        mfaRecoverWithBearer(bearer, code)
    }

    // ── 安全事件紀錄 ────────────────────

    suspend fun securityEvents(): List<SecurityEvent> {
        val data = get("/api/v1/account/security-events?limit=50", timedClient(10))
        val arr = data.optJSONArray("events") ?: JSONArray()
        // Entries that are not JSON objects are skipped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(SecurityEvent::parse) }
    }

    suspend fun securityVerdict(id: String, verdict: String): SecurityVerdictResult {
        // The id is encoded because it becomes a path segment.
        val obj = post("/api/v1/account/security-events/${Uri.encode(id)}/verdict", JSONObject().put("verdict", verdict), timedClient(20)) as JSONObject
        return SecurityVerdictResult.parse(obj)
    }

    suspend fun interactComputer(sessionId: String?, linkTaskId: String?, interactionId: String, kernelEpoch: String?, decision: String): String? {
        val body = JSONObject().put("interactionId", interactionId).put("protocolVersion", 2)
            .put("response", JSONObject().put("type", "approval").put("decision", decision))
        // Blank or null optional fields are left out of the body entirely.
        if (!sessionId.isNullOrBlank()) body.put("sessionId", sessionId)
        // An invalid link task id is dropped from the body instead of failing the call.
        if (linkTaskId != null && LinkTaskView.isValidId(linkTaskId)) body.put("linkTaskId", linkTaskId)
        if (!kernelEpoch.isNullOrBlank()) body.put("kernelEpoch", kernelEpoch)
        val resp = post("/api/v1/computer/interact", body, timedClient(15)) as JSONObject
        return resp.strOrNull("handledBy")
    }

    suspend fun computerLinkTask(id: String, afterRevision: Int?, waitMs: Int): Pair<LinkTaskView, Boolean> {
        // The id goes into the path without encoding, so it must pass validation first.
        require(LinkTaskView.isValidId(id)) { "invalid_task_id" }
        // The long-poll wait is clamped to 0..25000 ms, so negative or huge values never reach the
        // query.
        val wait = waitMs.coerceIn(0, 25_000)
        val after = if (afterRevision != null) "&afterRevision=$afterRevision" else ""
        val path = "/api/v1/computer-link/tasks/$id?waitMs=$wait$after"
        // Client timeout is the clamped wait in whole seconds plus 10, so waitMs 25000 gives 35
        // and 1500 gives 11, leaving the server time to answer after holding the poll.
        val obj = get(path, timedClient(((wait / 1000L) + 10L))) as JSONObject
        val task = LinkTaskView.parse(obj.optJSONObject("task")) ?: error("invalid_task")
        // A response without "changed" counts as changed.
        return task to obj.optBoolean("changed", true)
    }

    suspend fun stopComputerLinkTask(id: String): LinkTaskView {
        require(LinkTaskView.isValidId(id)) { "invalid_task_id" }
        val obj = post("/api/v1/computer-link/tasks/$id/stop", JSONObject(), timedClient(15)) as JSONObject
        return LinkTaskView.parse(obj.optJSONObject("task")) ?: error("invalid_task")
    }

    // The account is checked both before the request and again after the response arrives.
    suspend fun computerFocus(deviceId: String, account: SubscriptionAccount): ComputerFocusHintPolicy.Focus? {
        checkRequestAccount(account)
        val obj = post(
            "/api/v1/computer-focus",
            JSONObject().put("v", 1).put("deviceId", deviceId),
            timedClient(12),
            account,
        ) as JSONObject
        checkRequestAccount(account)
        return ComputerFocusHintPolicy.parse(obj.optJSONObject("focus"))
    }

    suspend fun observeComputerLink(deviceId: String): ComputerObservation {
        val body = JSONObject().put("deviceId", deviceId)
        val obj = post("/api/v1/computer-link/observe", body, timedClient(15)) as JSONObject
        return ComputerObservation.parse(obj.optJSONObject("observation"))
            ?: error("invalid_observation")
    }

    class ComputerMediaRejected(val code: String) : Exception(code)

    suspend fun sendComputer(
        sessionId: String?,
        text: String,
        machineId: String,
        agentPreference: JSONObject? = null,
        media: List<ComputerOutgoingImage> = emptyList(),
        clientRequestId: String? = null
    ): ComputerSendResponse {
        val body = JSONObject()
            .put("text", text)
            .put("protocolVersion", 2)
        if (media.isNotEmpty()) {
            body.put("media", ComputerSendMediaPolicy.mediaJson(media))
        }
        if (!clientRequestId.isNullOrBlank()) {
            body.put("clientRequestId", clientRequestId)
        }
        if (!sessionId.isNullOrBlank()) body.put("sessionId", sessionId)
        if (machineId.isNotBlank()) body.put("machineId", machineId)
        agentPreference?.let {
            // optJSONArray gives null when absent, and org.json's put with a null value removes
            // the key, so missing arrays are simply omitted.
            body.put("preferredAgents", it.optJSONArray("preferredAgents"))
            body.put("agentRoster", it.optJSONArray("agentRoster"))
        }

        val json = withContext(Dispatchers.IO) {
            val request = addAuth(
                Request.Builder().url("https://api.cloudservice.example/api/v1/computer/send")
            )
                .post(body.toString().toRequestBody(JSON_TYPE))
                .build()

            client.newCall(request).execute().use { response ->
                val bodyText = response.body?.string() ?: "{}"
                handleHttpAuthError(response.code, bodyText)
                val json = JSONObject(bodyText)
                val error = json.optString("error")
                // Media rejections on 400 or 409 are thrown as a distinct type before the generic
                // failure check, so callers can tell a rejected image from other send failures.
                if ((response.code == 400 || response.code == 409) && ComputerSendMediaPolicy.isMediaError(error)) {
                    throw ComputerMediaRejected(error)
                }
                // Failures that carry a structured errorInfo are passed back to the caller instead of thrown
                if (!response.isSuccessful && (response.code == 401 || json.optBoolean("ok", true) || json.optJSONObject("errorInfo") == null)) {
                    throw Exception("HTTP ${response.code}: $bodyText")
                }
                json
            }
        }

        /**
         * A missing "ok" counts as success, and blank strings become null.
         */
        return ComputerSendResponse(
            json.optBoolean("ok", true),
            json.optString("sessionId").ifBlank { null },
            json.optString("text").ifBlank { null },
            json.optString("error").ifBlank { null },
            ComputerErrorInfo.decode(json.optJSONObject("errorInfo")),
            json.optBoolean("accepted", false),
            json.optInt("queued", 0),
            json.optString("capabilityLimit").ifBlank { null },
            json.optString("engine").ifBlank { null }
        )
    }

    suspend fun getAgentRailUsage(
        engine: String,
        deviceId: String,
        previous: AgentRailUsageSnapshot?
    ): AgentRailUsageSnapshot.Outcome {
        // Fails before any network call; engine is also interpolated into the path.
        require(engine in AgentRailUsageSnapshot.ENGINES)
        val ticket = workDevices.ticket()
        // Encoded because the id goes into the query string, where characters such as '&' or
        // spaces would break it.
        val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
        val json = withContext(AccountRequestOwner(ticket.account)) {
            get("/api/v1/$engine/usage?deviceId=$encodedDeviceId")
        }
        // Checked after the request returns: if the account signed out or the work device changed
        // meanwhile, the result is discarded rather than stored under the wrong account.
        if (ticket.account.userId == null || !workDevices.current(ticket, false)) {
            throw IllegalStateException("usage_account_changed")
        }
        return AgentRailUsageSnapshot.outcome(
            engine,
            deviceId,
            json,
            previous,
            System.currentTimeMillis()
        )
    }

    suspend fun getEngineUsage(engine: String): List<EngineUsageWindow> {
        val workDeviceId = workDevices.context(engine)?.workDeviceId ?: currentControlDeviceId()
        val snapshot = getEngineUsageSnapshot(engine, workDeviceId)

        // Drop windows whose reset time has already passed
        return snapshot.windows.filter { window ->
            val resetMs = window.resetsAt?.times(1000.0) ?: return@filter true
            resetMs > System.currentTimeMillis()
        }
    }

    suspend fun getEngineUsageSnapshot(engine: String, deviceId: String?): EngineUsageResponse {
            // Both values are captured before the request so the reply can be checked against the
            // state it was asked for.
            val requestedDevice = deviceId
            val requestAccount = auth.getCurrentUserId()
            // A null deviceId sends no query string; a given one is URL-encoded, so "a b" becomes
            // "?deviceId=a+b".
            val query = deviceId?.let { "?deviceId=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
            val o = get("/api/v1/$engine/usage$query")
            // Reply-time guard: account/device moved between send and decode.
            if (requestAccount != auth.getCurrentUserId()) throw IllegalStateException("usage_account_changed")
            val source = ccStr(o, "sourceDeviceId")
            // The device check runs only when a device was requested; with a null deviceId any
            // source is accepted.
            if (requestedDevice != null && source != requestedDevice) throw IllegalStateException("usage_device_changed")
            val arr = o.optJSONArray("windows")
            val windows = mutableListOf<EngineUsageWindow>()
            // A missing "windows" array yields an empty list, and entries that are not objects are
            // skipped.
            for (i in 0 until (arr?.length() ?: 0)) {
                val item = arr?.optJSONObject(i) ?: continue
                // Non-finite numbers become null, and sourceUpdatedAt must also be positive, so 0
                // reads as absent.
                windows.add(EngineUsageWindow(
                    item.optString("id"),
                    item.optDouble("usedPercent", Double.NaN).takeIf { it.isFinite() },
                    item.optDouble("resetsAt", Double.NaN).takeIf { it.isFinite() },
                    item.optDouble("sourceUpdatedAt", Double.NaN).takeIf { it.isFinite() && it > 0 }
                ))
            }
            // A reply without "stale" counts as stale, and an observedAt of zero or less becomes
            // null.
            return EngineUsageResponse(windows, o.optDouble("observedAt", Double.NaN).takeIf { it.isFinite() && it > 0 }, o.optBoolean("stale", true), source, ccStr(o, "sourceScope"), ccStr(o, "error"))
    }
    /** Reads the Grok usage window; null when the reply has none. */
    suspend fun getGrokUsage(): GrokUsageWindow? {
        val o = get("/api/v1/grok/usage").optJSONObject("window") ?: return null
        return GrokUsageWindow(
            id = o.optString("id"),
            usedPercent = o.optDouble("usedPercent", Double.NaN).takeIf { !it.isNaN() },
            remainingPercent = o.optDouble("remainingPercent", Double.NaN).takeIf { !it.isNaN() },
            resetsAt = o.optDouble("resetsAt", Double.NaN).takeIf { !it.isNaN() },
        )
    }
    suspend fun getGrokBridge(): GrokBridgeInfo {
        val o = get("/api/v1/grok/bridge")
        return GrokBridgeInfo(
            online = o.optBoolean("online"),
            ready = o.optBoolean("ready"),
            notReadyReason = o.optString("notReadyReason").takeIf { it.isNotBlank() },
        )
    }

    suspend fun getGrokSessions(): GrokSessionsResult {
        val result = decodeGrokSessions(get("/api/v1/grok/sessions"))
        // Sources are remembered only after the whole reply decodes, so a decode error records
        // nothing.
        rememberGrokSessionSources(result.sessions)
        return result
    }

    private fun decodeGrokSessions(o: JSONObject): GrokSessionsResult {
        val arr = o.optJSONArray("sessions") ?: JSONArray()
        // getJSONObject throws on a non-object entry, which fails the whole list rather than
        // skipping one session.
        val sessions = (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            GrokSession(
                key = s.optString("key"),
                displayName = s.optString("displayName", s.optString("key")),
                status = s.optString("status", "idle"),
                cwd = s.optString("cwd"),
                presence = s.optString("presence", "idle"),
                activity = s.optString("activity", "idle").takeIf { it.isNotBlank() } ?: "idle",
                workPhase = grokOptionalString(s, "workPhase"),
                tuiPhase = grokOptionalString(s, "tuiPhase"),
                phaseStartedAt = grokOptionalString(s, "phaseStartedAt"),
                tuiLabel = grokOptionalString(s, "tuiLabel"),
                updatedAt = grokOptionalString(s, "updatedAt"),
                lastActiveAt = grokOptionalString(s, "lastActiveAt"),
                totalMessages = s.optInt("totalMessages", 0),
                model = grokOptionalString(s, "model"),
                effort = grokOptionalString(s, "effort"),
                permissionMode = grokOptionalString(s, "permissionMode"),
                gitBranch = grokOptionalString(s, "gitBranch"),
                lastTurnSummary = grokOptionalString(s, "lastTurnSummary"),
                pendingPromptId = grokOptionalString(s, "pendingPromptId"),
                pendingPromptTitle = grokOptionalString(s, "pendingPromptTitle"),
                activeFlags = s.optJSONArray("activeFlags")?.let { flags ->
                    buildList {
                        for (i in 0 until flags.length()) {
                            // Blank flags are dropped, and a missing "activeFlags" array gives an
                            // empty list.
                            flags.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
                        }
                    }
                }.orEmpty(),
                hasUnreadTurn = s.optBoolean("hasUnreadTurn"),
                sourceDeviceId = grokOptionalString(s, "sourceDeviceId")
            )
        }
        // An explicit JSON null is checked first because optString would return the text "null"
        // for it.
        return GrokSessionsResult(
            sessions = sessions,
            online = o.optBoolean("bridgeOnline"),
            ready = o.optBoolean("ready"),
            sourceDeviceId = if (o.isNull("sourceDeviceId")) null
                else o.optString("sourceDeviceId").takeIf { it.isNotBlank() }
        )
    }

    /**
     * POSTs the trimmed title to /api/v1/grok/sessions/:key/title and returns the session
     * with the title from the reply, or the trimmed title when the reply has none.
     */
    suspend fun renameGrokSession(session: GrokSession, title: String): GrokSession {
        val trimmed = title.trim()
        // Fails with IllegalArgumentException before any request; "  ab  " is sent as "ab", and 1
        // to 120 characters are allowed.
        require(trimmed.isNotEmpty() && trimmed.length <= 120)
        val o = post("/api/v1/grok/sessions/${session.key}/title", JSONObject().put("title", trimmed))
        // A blank or missing title in the reply falls back to the trimmed input.
        return session.copy(displayName = o.optString("title").takeIf { it.isNotBlank() } ?: trimmed)
    }

    suspend fun createGrokSession(cwd: String, permissionMode: String, effort: String?, model: String?): GrokCreateResult {
        val body = JSONObject().put("cwd", cwd).put("permissionMode", permissionMode)
        // Blank effort or model values are omitted rather than sent empty.
        if (!effort.isNullOrBlank()) body.put("effort", effort)
        if (!model.isNullOrBlank()) body.put("model", model)
        // Capture binds the open call's target, not any later ambient change.
        val targetComputerId = workDevices.state.value.computerId
        val response = post("/api/v1/grok/sessions", body, grokCreateClient)
        val createdSessionId = response.grokOptionalString("sessionId")
        // No mapping is stored when the response has no sessionId or no computer was selected.
        if (createdSessionId != null && !targetComputerId.isNullOrBlank()) {
            grokSessionSources[createdSessionId] = targetComputerId
        }
        // delivered is null when the key is missing, so "not reported" stays distinct from false.
        return GrokCreateResult(
            ok = response.optBoolean("ok"),
            sessionId = response.grokOptionalString("sessionId"),
            delivered = if (response.has("delivered")) response.optBoolean("delivered") else null,
            error = response.grokOptionalString("error"),
            sourceDeviceId = targetComputerId,
        )
    }

    suspend fun grokListDir(path: String): CCDirListing = ccListDir(path, "grok")

    suspend fun sendGrok(sessionId: String, content: String, requestId: String, onHandoff: (() -> Unit)? = null): Boolean {
        val body = JSONObject().put("content", content).put("requestId", requestId)
        val response = post("/api/v1/grok/sessions/$sessionId/send", body, onHandoff = onHandoff)
        return response.optBoolean("delivered")
    }

    /**
     * Sends like [sendGrok], but also returns the server's error text, if any.
     * The request carries exactly `content` + `requestId`.
     */
    suspend fun sendGrokResult(sessionId: String, content: String, requestId: String): GrokSendResult {
        val body = JSONObject().put("content", content).put("requestId", requestId)
        val response = post("/api/v1/grok/sessions/$sessionId/send", body)
        // A blank or missing error becomes null. delivered is false when absent.
        return GrokSendResult(
            delivered = response.optBoolean("delivered"),
            error = response.optString("error").takeIf { it.isNotBlank() },
        )
    }

    suspend fun grokHistory(
        sessionId: String,
        tailTurns: Int? = null,
        tail: Int? = null,
        beforeIndex: Int? = null,
        fromIndex: Int? = null,
        limit: Int? = null,
        expectedSourceEpoch: String? = null,
    ): GrokHistoryDecodedPage {
        val query = buildString {
            append("/api/v1/grok/sessions/$sessionId/history")
            // historyFormat=2 is always sent first, followed by each non-null option in a fixed
            // order. With tail=50 and beforeIndex=120 the result is
            // ".../history?historyFormat=2&tail=50&beforeIndex=120".
            val params = mutableListOf("historyFormat=2")
            if (tailTurns != null) params += "tailTurns=$tailTurns"
            if (tail != null) params += "tail=$tail"
            if (beforeIndex != null) params += "beforeIndex=$beforeIndex"
            if (fromIndex != null) params += "fromIndex=$fromIndex"
            if (limit != null) params += "limit=$limit"
            // The epoch is the only free-text parameter, so it alone is URI-encoded. An empty
            // epoch is left out, just like null.
            if (!expectedSourceEpoch.isNullOrEmpty()) {
                params += "expectedSourceEpoch=" + Uri.encode(expectedSourceEpoch)
            }
            append("?").append(params.joinToString("&"))
        }
        // Any exception from the request is wrapped, so callers only ever get
        // GrokHistoryTransportError, with its cause classified by the recovery policy.
        val body = try {
            get(query, timedClient(20))
        } catch (error: Exception) {
            throw GrokHistoryTransportError(GrokHistoryRecoveryPolicy.failureFromThrowable(error))
        }
        // The decoder can turn a well-formed body into a request failure, which is rethrown as the
        // same error type that transport failures use.
        return when (val decoded = GrokHistoryDecoder.decode(body.toString(), sessionId)) {
            is GrokHistoryDecodeResult.Page -> decoded.page
            is GrokHistoryDecodeResult.RequestFailure -> throw GrokHistoryTransportError(decoded.failure)
        }
    }

    suspend fun grokHistoryMedia(
        sessionId: String,
        requestId: String,
        sourceEpoch: String,
        refs: List<String>,
    ): List<GrokHistoryMediaItemResult> {
        val body = JSONObject()
            .put("requestId", requestId)
            .put("sourceEpoch", sourceEpoch)
            .put("refs", JSONArray().apply { refs.take(3).forEach { put(it) } })
        val response = try {
            post("/api/v1/grok/sessions/$sessionId/history-media", body, timedClient(15))
        } catch (error: Exception) {
            val failure = GrokHistoryRecoveryPolicy.failureFromThrowable(error)
            // A 404 becomes a fixed history_media_unsupported failure. Every other failure passes
            // through as classified.
            if (failure.httpStatus == 404) {
                throw GrokHistoryTransportError(
                    GrokHistoryRequestFailure("history_media_unsupported", false, 404),
                )
            }
            throw GrokHistoryTransportError(failure)
        }
        return GrokHistoryDecoder.decodeMediaBatch(response.toString())
    }

    fun grokWatch(sessionId: String, after: Int = 0, onSeq: (Int) -> Unit = {}): Flow<GrokEvent> = grokWatchPath("/api/v1/grok/sessions/$sessionId/watch?after=$after", onSeq)

    /** Account-level Grok session list watch. */
    fun grokListWatch(after: Int = 0, onSeq: (Int) -> Unit = {}): Flow<GrokEvent> = grokWatchPath("/api/v1/grok/watch?after=$after", onSeq)

    suspend fun setGrokPermissionMode(sessionId: String, mode: String) {
        val response = post(
            "/api/v1/grok/sessions/$sessionId/permission-mode",
            JSONObject()
                .put("requestId", java.util.UUID.randomUUID().toString())
                .put("permissionMode", mode),
        )
        // A missing "ok" reads as false, so any reply without ok=true throws with this fixed 409
        // message, whatever the real status was.
        if (!response.optBoolean("ok")) {
            throw Exception("HTTP 409: ${response.optString("error")}")
        }
    }

    // ── Grok Cloud REST + live event stream ───────────────────────

    /** Cancel an in-flight Grok turn by correlation id without starting a new
     *  turn. Returns true when the server reports `cancelled` or `ok`. */
    suspend fun cancelGrok(sessionId: String, requestId: String): Boolean {
        val response = post(
            "/api/v1/grok/sessions/$sessionId/cancel",
            JSONObject().put("requestId", requestId),
        )
        // Either flag counts as success; absent keys read as false.
        return response.optBoolean("cancelled") || response.optBoolean("ok")
    }

    /** Stop a Claude turn cleanly. Only a wrapped receipt that matches the
     *  session and request is trusted; when E2E protection is required and
     *  the edge answers in plaintext, the result is `unproven`. */
    suspend fun interruptClaude(sessionId: String, requestId: String): String {
        val inner = JSONObject().put("type", "cc_interrupt")
            .put("sessionId", sessionId).put("requestId", requestId)
        val sealed = e2eSealFrame(inner, emptyMap(), sessionId, "cc")
        val response = post("/api/v1/cc/interrupt", e2eHttpBody(sealed))

        // A protectedFrame in the response selects the sealed path; without it the raw response is
        // treated as plaintext.
        response.optJSONObject("protectedFrame")?.let { frame ->
            val opened = E2EProtectedFrame.openInbound(
                frame, "cc", e2eKeyStore, prefs.e2eProtectionRequired)
            val wrapped = opened.optJSONObject("payload")
                ?: throw IllegalArgumentException("e2e_interrupt_receipt_malformed")
            // A receipt counts only if the type, kind and session match and the payload echoes
            // this requestId; any mismatch throws rather than returning an outcome.
            if (opened.optString("type") != "cc_event"
                || opened.optString("kind") != "interrupt_receipt"
                || opened.optString("sessionId") != sessionId
                || wrapped.optString("requestId") != requestId) {
                throw IllegalStateException("e2e_interrupt_receipt_mismatch")
            }
            return claudeInterruptOutcome(wrapped)
        }
        // Edge answered in plaintext: acceptable only when E2E is not required.
        if (prefs.e2eProtectionRequired) return "unproven"
        return claudeInterruptOutcome(response)
    }

    private fun grokWatchPath(
        path: String,
        onSeq: (Int) -> Unit,
    ): Flow<GrokEvent> = flow {
        // The scope is captured once, so the pre-call check and every re-check test the same
        // scope.
        val scoped = grokScopedRequest(path)
        val token = auth.getValidToken().getOrThrow()
        val request = Request.Builder()
            .url("https://api.cloud-service.example${scoped.path}")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-Belmevo-Platform", "android")
            .addHeader("X-Belmevo-Version", "3.1.10")
            .addHeader("Accept", "text/event-stream")
            .get()
            .build()
        // No read timeout for a long-lived stream.
        val stream = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
        // Runs after the suspending token fetch, so the scope is checked again just before the
        // call is created.
        checkGrokScope(scoped)
        val call = stream.newCall(request)
        // assertCurrent lets the transport re-check that the Grok scope is still current.
        emitAll(GrokWatchTransport.events(
            call = call,
            checkScope = { checkGrokScope(scoped) },
            onSeq = onSeq,
            parse = GrokWatchEventParser(this@QuanemexCloudAPI),
        ))
    }.flowOn(Dispatchers.IO)

    // Parses one watch event; null when the data isn't a JSON object. The event's own `seq`
    // wins over the given one when present.
    fun parseGrokWatchEvent(seq: Int, data: String): GrokEvent? {
        // Data that doesn't parse as a JSON object yields null rather than throwing, so callers
        // can skip that event.
        val o = runCatching { JSONObject(data) }.getOrNull() ?: return null
        // Without a payload every optional field is null, text is "" and paramsJson is "{}".
        val p = o.optJSONObject("payload")
        // Text falls back from content.text to text, message, error, then title. Blank values are
        // skipped, and it is "" when none is set.
        return GrokEvent(
            seq = if (o.has("seq")) o.optInt("seq") else seq,
            kind = o.optString("kind"),
            text = p?.optJSONObject("content")?.optString("text")?.takeIf { it.isNotBlank() }
                ?: p?.optString("text")?.takeIf { it.isNotBlank() }
                ?: p?.optString("message")?.takeIf { it.isNotBlank() }
                ?: p?.optString("error")?.takeIf { it.isNotBlank() }
                ?: p?.optString("title").orEmpty(),
            id = p?.optString("id")?.takeIf { it.isNotBlank() },
            toolCallId = p?.optString("toolCallId")?.takeIf { it.isNotBlank() },
            toolTextMode = p?.optString("toolTextMode")?.takeIf { it.isNotBlank() },
            requestId = p?.optString("requestId")?.takeIf { it.isNotBlank() },
            promptId = p?.optString("promptId")?.takeIf { it.isNotBlank() },
            title = p?.optString("title")?.takeIf { it.isNotBlank() },
            ok = if (p?.has("ok") == true) p.optBoolean("ok") else null,
            callId = p?.optString("callId")?.takeIf { it.isNotBlank() },
            tool = p?.optString("tool")?.takeIf { it.isNotBlank() },
            engine = p?.optString("engine")?.takeIf { it.isNotBlank() },
            paramsJson = p?.optJSONObject("params")?.toString() ?: "{}",
            phase = p?.optString("phase")?.takeIf { it.isNotBlank() },
            tuiPhase = p?.optString("tuiPhase")?.takeIf { it.isNotBlank() },
            active = if (p?.has("active") == true) p.optBoolean("active") else null,
            startedAt = p?.optString("startedAt")?.takeIf { it.isNotBlank() },
            label = p?.optString("label")?.takeIf { it.isNotBlank() },
            media = GrokHistoryDecoder.decodeLiveMedia(p),
            mediaTurnId = p?.optString("mediaTurnId")?.takeIf { it.isNotBlank() },
        )
    }

    // Returns a Grok session's events after `after`.
    suspend fun grokEvents(sessionId: String, after: Int): List<GrokEvent> {
        val json = get("/api/v1/grok/sessions/$sessionId/stream?after=$after")
        // A response without an events array gives an empty list.
        val arr = json.optJSONArray("events") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val p = o.optJSONObject("payload")
            // This mapping repeats parseGrokWatchEvent's field rules, so keep the two in step.
            // Here a missing seq reads as 0, since no fallback seq is given.
            GrokEvent(
                seq = o.optInt("seq"), kind = o.optString("kind"),
                text = p?.optJSONObject("content")?.optString("text")?.takeIf { it.isNotBlank() }
                    ?: p?.optString("text")?.takeIf { it.isNotBlank() }
                    ?: p?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: p?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: p?.optString("title").orEmpty(),
                id = p?.optString("id")?.takeIf { it.isNotBlank() },
                toolCallId = p?.optString("toolCallId")?.takeIf { it.isNotBlank() },
                toolTextMode = p?.optString("toolTextMode")?.takeIf { it.isNotBlank() },
                requestId = p?.optString("requestId")?.takeIf { it.isNotBlank() },
                promptId = p?.optString("promptId")?.takeIf { it.isNotBlank() },
                title = p?.optString("title")?.takeIf { it.isNotBlank() },
                ok = if (p?.has("ok") == true) p.optBoolean("ok") else null,
                callId = p?.optString("callId")?.takeIf { it.isNotBlank() },
                tool = p?.optString("tool")?.takeIf { it.isNotBlank() },
                engine = p?.optString("engine")?.takeIf { it.isNotBlank() },
                paramsJson = p?.optJSONObject("params")?.toString() ?: "{}",
                phase = p?.optString("phase")?.takeIf { it.isNotBlank() },
                tuiPhase = p?.optString("tuiPhase")?.takeIf { it.isNotBlank() },
                active = if (p?.has("active") == true) p.optBoolean("active") else null,
                startedAt = p?.optString("startedAt")?.takeIf { it.isNotBlank() },
                label = p?.optString("label")?.takeIf { it.isNotBlank() },
                media = GrokHistoryDecoder.decodeLiveMedia(p),
                mediaTurnId = p?.optString("mediaTurnId")?.takeIf { it.isNotBlank() },
            )
        }
    }

    // Answer an engine permission prompt (Allow/Deny), correlated by the event's promptId.
    // Returns the server's (ok, confirmed) flags.
    suspend fun answerGrokPermission(sessionId: String, promptId: String, allow: Boolean): Pair<Boolean, Boolean> {
        val json = post(
            "/api/v1/grok/sessions/$sessionId/permission",
            JSONObject().put("promptId", promptId).put("allow", allow),
        )
        // optBoolean reads a missing or non-boolean flag as false, so an incomplete reply counts
        // as not ok and not confirmed.
        return Pair(json.optBoolean("ok"), json.optBoolean("confirmed"))
    }

    // Mark the session as seen. Best-effort: failures are ignored.
    suspend fun markGrokSessionSeen(sessionId: String) {
        runCatching { post("/api/v1/grok/sessions/$sessionId/seen", JSONObject()) }
    }

    suspend fun listRemoteHosts(account: SubscriptionAccount? = null): List<RemoteHost> {
        val response = get("/api/v1/remote/hosts", account = account)
        return RemoteHostListParser.parse(response)
    }

    suspend fun renameRemoteHost(hostId: String, displayName: String) {
        // Host ids are URI-encoded so that characters such as "/" stay inside a single path
        // segment.
        patch(
            "/api/v1/remote/hosts/${Uri.encode(hostId)}",
            JSONObject().put("displayName", displayName),
        )
    }

    suspend fun revokeRemoteHost(hostId: String) {
        delete("/api/v1/remote/hosts/${Uri.encode(hostId)}")
    }

    suspend fun listRemoteSessions(hostId: String): List<RemoteCloudSession> {
        val path = "/api/v1/remote/sessions?hostId=${Uri.encode(hostId)}"
        val response = get(path)
        // A missing "sessions" array yields an empty list, and entries that are not JSON objects
        // are skipped.
        val array = response.optJSONArray("sessions") ?: JSONArray()
        return (0 until array.length())
            .mapNotNull { index -> array.optJSONObject(index)?.let(::parseRemoteSession) }
    }

    suspend fun createRemoteSession(hostId: String, quality: RemoteQualityProfile): RemoteSessionBootstrap {
        // Height is derived as 16:9 with integer division, so it truncates: 1920 gives 1080 and
        // 1000 gives 562. A new requestId is generated on every call, so two calls never share
        // one.
        val request = JSONObject()
            .put("hostId", hostId)
            .put("scopes", JSONArray(listOf("view", "input", "audio")))
            .put("requestId", UUID.randomUUID().toString())
            .put(
                "requestedCapabilities",
                JSONObject()
                    .put("width", quality.maximumDimension)
                    .put("height", quality.maximumDimension * 9 / 16)
                    .put("fps", quality.fps)
                    .put("codecs", JSONArray(listOf("h264")))
                    .put(
                        "features",
                        JSONArray(
                            listOf(
                                "agent.context.v2",
                                "agent.terminal-candidates.v1",
                                "agent.computer.v1",
                                "display.switch.v2",
                                "cursor.local.v1",
                                "cursor.sprite.v1",
                                "input.availability.v1",
                                "video.adaptive-input.v1",
                            ),
                        ),
                    ),
            )
        val response = post("/api/v1/remote/sessions", request)
        // The server may wrap the session in a "session" object or return it at the top level;
        // both shapes are accepted. signalCredential is null when the key is absent.
        return RemoteSessionBootstrap(
            session = parseRemoteSession(response.optJSONObject("session") ?: response),
            iceServers = parseIceServers(response.optJSONArray("iceServers")),
            signalCredential = response.optJSONObject("signalCredential")?.let(::parseSignalCredential),
        )
    }

    suspend fun requestRemoteApproval(hostId: String): RemoteApproval {
        val response = post(
            "/api/v1/remote/hosts/${Uri.encode(hostId)}/approvals",
            JSONObject().put("scopes", JSONArray(listOf("view", "input", "audio"))),
        )
        // Accepts both a wrapped "approval" object and a bare one; a missing id or status becomes
        // "".
        val value = response.optJSONObject("approval") ?: response
        return RemoteApproval(value.optString("id"), value.optString("status"))
    }

    suspend fun getRemoteApproval(id: String): RemoteApproval {
        val response = get("/api/v1/remote/approvals/${Uri.encode(id)}")
        val value = response.optJSONObject("approval") ?: response
        return RemoteApproval(value.optString("id"), value.optString("status"))
    }

    suspend fun getRemoteSession(id: String): RemoteCloudSession {
        val response = get("/api/v1/remote/sessions/${Uri.encode(id)}")
        return parseRemoteSession(response.optJSONObject("session") ?: response)
    }

    suspend fun requestRemoteSignalCredential(id: String): RemoteSignalCredential {
        return parseSignalCredential(
            post("/api/v1/remote/sessions/${Uri.encode(id)}/signal-token", JSONObject()),
        )
    }

    /**
     * Only builds the request and makes no network call, which is why this is not suspend. The
     * token travels as a bearer header.
     */
    fun remoteSignalRequest(sessionId: String, generation: String, token: String): Request {
        // The signalling channel uses the WebSocket form of the API base URL.
        val base = "https://api.cloud-service.example".replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        // Session id and generation are URI-encoded so that reserved characters cannot alter the
        // query.
        return Request.Builder()
            .url(
                "$base/api/v1/remote/signal?sessionId=${Uri.encode(sessionId)}&role=controller&generation=${Uri.encode(generation)}",
            )
            .header("Authorization", "Bearer $token")
            .header("X-Belmevo-Platform", "android")
            .header("X-Belmevo-Version", "3.1.10")
            .build()
    }

    suspend fun closeRemoteSession(id: String) {
        delete("/api/v1/remote/sessions/${Uri.encode(id)}")
    }

    /**
     * optString yields "" for missing keys, so id, hostId, controllerDeviceId and state are empty
     * rather than null. The optional fields map blank values to null instead.
     */
    private fun parseRemoteSession(o: JSONObject): RemoteCloudSession = RemoteCloudSession(
        id = o.optString("id"),
        hostId = o.optString("hostId"),
        controllerDeviceId = o.optString("controllerDeviceId"),
        state = o.optString("state"),
        scopes = o.optJSONArray("scopes")?.let { array ->
            (0 until array.length()).map { array.optString(it) }
        }.orEmpty(),
        pathType = o.optString("pathType", "").takeIf { it.isNotBlank() },
        closeReason = o.optString("closeReason", "").takeIf { it.isNotBlank() },
        createdAt = o.optString("createdAt", "").takeIf { it.isNotBlank() },
    )

    private fun parseIceServers(array: JSONArray?): List<RemoteIceServer> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // An explicit "urls" array is used as-is; the string form is only a fallback when it is absent.
                val urls = item.optJSONArray("urls")?.let { list ->
                    (0 until list.length())
                        .map { list.optString(it) }
                        .filter { it.isNotBlank() }
                }
                    ?: item.optString("urls").takeIf { it.isNotBlank() }?.let { listOf(it) }
                    ?: emptyList()
                if (urls.isEmpty()) continue
                add(
                    RemoteIceServer(
                        urls = urls,
                        username = item.optString("username").takeIf { it.isNotBlank() },
                        credential = item.optString("credential").takeIf { it.isNotBlank() },
                    )
                )
            }
        }
    }

    private fun parseSignalCredential(o: JSONObject): RemoteSignalCredential {
        // Falls back to "token" when "signalToken" is missing or blank.
        val token = o.optString("signalToken").takeIf { it.isNotBlank() } ?: o.optString("token")
        val serverList = parseIceServers(o.optJSONArray("iceServers"))
        return RemoteSignalCredential(
            signalToken = token,
            signalTokenExpiresAt = o.optDouble("signalTokenExpiresAt", 0.0),
            iceServers = serverList.takeIf { it.isNotEmpty() },
        )
    }

    suspend fun connectedAppsRequest(
        action: Map<String, String?>?,
        account: SubscriptionAccount,
    ): ConnectedAppsResponse {
        return withContext(Dispatchers.IO) { performConnectedAppsRequest(action, account) }
    }

    suspend fun appPermissionsRequest(
        action: JSONObject,
        account: SubscriptionAccount,
    ): JSONObject = withContext(Dispatchers.IO) {
        val builder = addAuth(
            Request.Builder()
                .url("https://api.cloud-service.example/api/v1/apps/action"),
            account,
        )
        builder.post(action.toString().toRequestBody(JSON_TYPE))
        // No retry or redirect is followed; a 3xx is not successful, so it takes the error path.
        val requestClient = timedClient(30).newBuilder()
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        requestClient.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Runs after the body is read and before the status check, so failed and successful
            // responses both pass the account check.
            checkRequestAccount(account)
            if (!response.isSuccessful) {
                handleHttpAuthError(response.code, text)
                val error = runCatching { JSONObject(text).optString("error") }
                    .getOrDefault("")
                // Only error codes of the form "apps_" plus lowercase letters or underscores are
                // passed on; other codes, or a body that is not JSON, become apps_request_failed.
                throw IllegalStateException(
                    error.takeIf { it.matches(Regex("apps_[a-z_]+")) } ?: "apps_request_failed"
                )
            }
            // A 2xx body without "ok": true counts as a failure too.
            JSONObject(text).takeIf { it.optBoolean("ok") }
                ?: throw IllegalStateException("apps_request_failed")
        }
    }

    suspend fun consoleCodexSession(
        id: String,
        device: String,
        account: SubscriptionAccount,
    ): CCSession {
        val response = post(
            "/api/v1/codex/sessions/refresh?deviceId=${URLEncoder.encode(device, "UTF-8")}",
            JSONObject().put("includeIds", JSONArray(listOf(id))),
            timedClient(15),
            account,
        )
        // The server must report the requested device as the current control device; otherwise
        // this throws IllegalStateException before any session is parsed.
        check(response.optString("currentControlDeviceId") == device) {
            "console_source_mismatch"
        }
        val payload = parseSessions(response, "codex")
        checkRequestAccount(account)
        // singleOrNull gives null for zero or several matches, so a duplicated id for this device
        // also ends in console_session_unavailable.
        return payload.sessions.singleOrNull { it.key == id && it.sourceDeviceId == device }
            ?: throw IOException("console_session_unavailable")
    }

    suspend fun consoleComputerTitles(
        device: String,
        account: SubscriptionAccount,
    ): Map<String, String> {
        val response = get(
            "/api/v1/computer/sessions?deviceId=${Uri.encode(device)}",
            account = account,
        )
        val array = response.optJSONArray("sessions") ?: return emptyMap()
        // getJSONObject throws on a non-object entry, where parseIceServers skips it.
        return (0 until array.length()).map { array.getJSONObject(it) }
            .filter {
                val source = it.optString("sourceDeviceId")
                // Sessions with no source device are kept.
                source.isBlank() || source == device
            }
            .filter { it.optString("title").isNotBlank() }
            .associate { "computer:${it.getString("id")}" to it.getString("title").take(200) }
    }

    suspend fun consolePage(
        device: String,
        kind: String,
        cursor: String?,
        account: SubscriptionAccount,
    ): JSONObject = get(
        "/api/v1/quick-console?deviceId=${URLEncoder.encode(device, "UTF-8")}&kind=$kind${cursor?.let { "&before=${URLEncoder.encode(it, "UTF-8")}" } ?: ""}",
        account = account,
    )

    private suspend fun patch(path: String, json: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url("https://api.service.example$path")
        val req = addAuth(builder).patch(json.toString().toRequestBody(JSON_TYPE)).build()
        val resp = client.newCall(req).execute()
        // A missing body becomes "{}", and a blank one becomes an empty object below, so success
        // never fails on parsing an empty reply.
        val body = resp.body?.string() ?: "{}"
        if (!resp.isSuccessful) {
            handleHttpAuthError(resp.code, body)
            throw Exception("HTTP ${resp.code}: $body")
        }
        if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    suspend fun consoleAcknowledge(ids: List<String>, device: String, account: SubscriptionAccount?) {
        post(
            "/api/v1/quick-console/acknowledge?deviceId=${java.net.URLEncoder.encode(device, "UTF-8")}",
            JSONObject().put("ids", org.json.JSONArray(ids)), account = account
        )
    }

    suspend fun consoleFollow(work: String, followed: Boolean, device: String, account: SubscriptionAccount?) {
        put(
            "/api/v1/quick-console/works/$work/follow?deviceId=${java.net.URLEncoder.encode(device, "UTF-8")}",
            JSONObject().put("followed", followed), account = account
        )
    }

    suspend fun listQuanemexTasks(account: SubscriptionAccount?): List<QuanemexTask>? {
        val (code, body) = quanemexTaskCall("GET", "/api/v1/quanemex-ai/tasks", null, account)
        // A 404 returns null rather than throwing, so callers can tell an absent task list from a
        // failed call.
        if (code == 404) return null
        if (code !in 200..299) throw QuanemexTaskHttpException(code)
        return QuanemexTaskAPI.decodeList(body)
    }

    suspend fun setQuanemexTaskEnabled(id: String, enabled: Boolean, account: SubscriptionAccount?): QuanemexTask? {
        val (code, body) = quanemexTaskCall(
            "PATCH", QuanemexTaskAPI.itemPath(id), JSONObject().put("enabled", enabled), account
        )
        if (code !in 200..299) throw QuanemexTaskHttpException(code)
        return QuanemexTaskAPI.decodeItem(body)
    }

    suspend fun deleteQuanemexTask(id: String, account: SubscriptionAccount?) {
        // DELETE is sent with an empty JSON object as its body rather than with no body.
        val (code, _) = quanemexTaskCall("DELETE", QuanemexTaskAPI.itemPath(id), JSONObject(), account)
        if (code !in 200..299) throw QuanemexTaskHttpException(code)
    }

    /**
     * Sends a request to the backend on the IO dispatcher and returns the status code with the
     * response body; auth failures are passed to handleHttpAuthError.
     */
    private suspend fun quanemexTaskCall(
        method: String,
        path: String,
        json: JSONObject?,
        account: SubscriptionAccount?
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        val builder = addAuth(Request.Builder().url("https://api.service.example$path"), account)
        val body = json?.toString()?.toRequestBody(JSON_TYPE)
        val req = builder.method(method, body).build()
        // use closes the response even when reading the body or handling an auth error throws.
        timedClient(15).newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            checkRequestAccount(account)
            // Non-2xx responses are not thrown here; callers decide from the returned code.
            if (!resp.isSuccessful) handleHttpAuthError(resp.code, text)
            resp.code to text
        }
    }

    /**
     * Fetches the managed agent status of a device. A non-blank [deviceId] is required.
     */
    suspend fun kimiStatus(
        deviceId: String,
        engine: ManagedAgentEngine = ManagedAgentEngine.KIMI
    ): JSONObject {
        require(deviceId.isNotBlank())
        val account = auth.requestAccount
        val result = get(
            "/api/v1/${engine.wire}/status?deviceId=${java.net.URLEncoder.encode(deviceId, "UTF-8")}",
            account = account
        )
        // The account is read before the request and rechecked only after the response arrives.
        checkRequestAccount(account)
        // never return a status whose selected device differs from the requested one
        val selectedDevice = result.optJSONObject("selected")?.getString("sourceDeviceId")
        check(selectedDevice == null || selectedDevice == deviceId)
        return result
    }

    /**
     * Prepares the end-to-end keys for a channel before its first send, when e2e
     * protection is required: ensures a session key, prepares the atomic create,
     * fetches the peer keys of the other devices and uploads the wrapped channel
     * key for the peer device and for this device.
     */
    suspend fun kimiPrepareChannel(
        deviceId: String,
        channel: String,
        engine: ManagedAgentEngine = ManagedAgentEngine.KIMI
    ) {
        if (!prefs.e2eProtectionRequired) return
        // Captured once so every request below uses the same account.
        val account = auth.getRequestAccount()
        e2eKeyStore.ensureSessionKey(this, engine.wire, channel)
        val bootstrap = e2eKeyStore.prepareAtomicCreate(this, engine.wire, channel, deviceId)
        // This device's own id is excluded and URL-encoded because it goes into a query parameter.
        val peers = get(
            "/api/v1/" + engine.wire + "/peer-keys?exclude=" +
                URLEncoder.encode(e2eKeyStore.deviceId(), "UTF-8"),
            account = account
        )
        // Runs between the fetch and the upload, so the post is reached only after this check
        // passes for the account captured at the start.
        checkRequestAccount(account)
        val body = JSONObject()
            .put("sessionId", channel)
            .put("keyRevision", bootstrap.keyEpoch)
            .put("peerRevision", peers.getInt("revision"))
            .put(
                "keys",
                JSONArray()
                    .put(
                        JSONObject()
                            .put("deviceId", bootstrap.machineId)
                            .put("wrappedCek", bootstrap.wrappedCek)
                    )
                    .put(
                        JSONObject()
                            .put("deviceId", e2eKeyStore.deviceId())
                            .put(
                                "wrappedCek",
                                E2ECrypto.wrapCEK(
                                    requireNotNull(e2eKeyStore.cekOrNull(engine.wire, channel)),
                                    e2eKeyStore.publicKeyB64(),
                                    channel
                                )
                            )
                    )
            )
        post("/api/v1/" + engine.wire + "/session-keys", body, account = account)
    }

    /**
     * Sends a Kimi RPC envelope to the device, sealed when E2E protection is required,
     * and returns the result after the reply has been opened and its metadata checked.
     */
    suspend fun kimiRpc(
        deviceId: String,
        ownerEpoch: String,
        sessionId: String,
        kind: String,
        requestId: String,
        body: JSONObject,
        engine: ManagedAgentEngine,
        isCurrent: () -> Boolean
    ): JSONObject {
        val account = auth.requestAccount
        if (!isCurrent()) throw IllegalStateException("kimi_scope_changed")
        if (!engine.supportsKAP && kind == "kap") throw IllegalStateException("Check failed.")
        val wire = engine.wire
        var envelope = JSONObject()
            .put("type", engine.requestType)
            .put("sourceDeviceId", deviceId)
            .put("ownerEpoch", ownerEpoch)
            .put("sessionId", sessionId)
            .put("kind", kind)
            .put("requestId", requestId)
            .put("payload", body)
        var e2eBridgeEpoch: String? = null
        if (prefs.e2eProtectionRequired) {
            // The selected device must be ready for this owner epoch before the envelope is sealed.
            e2eKeyStore.ensureSessionKey(this, wire, sessionId)
            val status = kimiStatus(deviceId, engine)
            val selected = status.getJSONObject("selected")
            if (selected.getString("ownerEpoch") != ownerEpoch || !selected.optBoolean("serviceReady")) {
                throw IllegalStateException("Check failed.")
            }
            // The peer-key revision becomes the key revision of the sealed frame.
            val peerKeys = get(
                "/api/v1/$wire/peer-keys?exclude=${URLEncoder.encode(e2eKeyStore.deviceId(), "UTF-8")}",
                account = account
            )
            checkRequestAccount(account)
            if (!isCurrent()) throw IllegalStateException("kimi_scope_changed")
            e2eBridgeEpoch = selected.getString("e2eBridgeEpoch")
            envelope = E2EProtectedFrame.seal(
                original = envelope,
                protectedFields = mapOf("payload" to E2EProtectedFrame.Encoding.JSON),
                sessionId = sessionId,
                engine = wire,
                peerRevision = peerKeys.getInt("revision"),
                bridgeEpoch = selected.getString("e2eBridgeEpoch"),
                keyStore = e2eKeyStore
            )
        }
        // The account captured at the start must still be the request account after every
        // suspension, so a sign-in switch mid-call aborts instead of sending under the wrong
        // account.
        checkRequestAccount(account)
        // The 8 MiB limit (8 × 1024 × 1024 bytes) applies to the UTF-8 bytes of the sealed
        // envelope when protection is on.
        val encoded = envelope.toString().toByteArray(Charsets.UTF_8)
        // At most 8 MiB per envelope.
        require(encoded.size <= 8388608)
        val response = postRequest(
            envelope,
            "/api/v1/$wire/rpc?deviceId=${URLEncoder.encode(deviceId, "UTF-8")}",
            account = account,
            onHandoff = {
                if (!isCurrent()) throw IllegalStateException("kimi_scope_changed")
                e2eKeyStore.noteBridgeEpoch(wire, e2eBridgeEpoch)
            },
            httpClient = client,
        )
        checkRequestAccount(account)
        if (!isCurrent()) throw IllegalStateException("kimi_scope_changed")
        val inner = E2EProtectedFrame.openInbound(
            response,
            wire,
            e2eKeyStore,
            prefs.e2eProtectionRequired
        )
        // Every echoed field must match this request, so a reply for another session, device,
        // epoch or request is rejected.
        if (
            inner.getString("type") != engine.resultType ||
            inner.getString("sessionId") != sessionId ||
            inner.getString("sourceDeviceId") != deviceId ||
            inner.getString("ownerEpoch") != ownerEpoch ||
            inner.getString("requestId") != requestId ||
            inner.getString("kind") != kind
        ) throw IllegalStateException("Check failed.")
        val payload = inner.getJSONObject("payload")
        // A payload without "ok" counts as failure, since optBoolean defaults to false.
        if (!payload.optBoolean("ok")) {
            val code = payload.optString("error", "kimi_operation_failed")
            // operationState is passed on only when it is a string.
            val operationState = payload.opt("operationState") as? String
            throw KimiOperationException(code, operationState)
        }
        // An operation, or a KAP call whose action is "operation", may carry a null result and
        // yields an empty object; for any other kind a null result makes getJSONObject throw.
        if (
            payload.isNull("result") &&
            (kind == "operation" || kind == "kap" && body.optString("action") == "operation")
        ) return JSONObject()
        return payload.getJSONObject("result")
    }

    // ─── Kimi watch ────────────────────────────────────────────────────────

    fun kimiWatch(deviceId: String, engine: ManagedAgentEngine): Flow<JSONObject> = channelFlow {
        val account = auth.requestAccount
        val req = addAuth(
            Request.Builder().url("https://api.service.example/api/v1/${engine.wire}/watch?deviceId=${URLEncoder.encode(deviceId, "UTF-8")}"),
            account
        )
            .addHeader("Accept", "text/event-stream")
            .get().build()
        // The event stream stays open, so it has no read timeout.
        val streamClient = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
        val call = streamClient.newCall(req)
        // The blocking read runs on the IO dispatcher. It is launched inside the flow's scope, so
        // it stops when collection ends.
        val job = launch(Dispatchers.IO) {
            KimiWatchReader(call, this@channelFlow, this@QuanemexCloudAPI, account, engine, deviceId)(this)
        }
        // Cancelling the call unblocks a read waiting on the open stream. The reader job is then
        // cancelled.
        awaitClose { call.cancel(); job.cancel() }
    }

    // ─── DSH ───────────────────────────────────────────────────────────────

    suspend fun dshBridge(deviceId: String): JSONObject {
        require(deviceId.isNotBlank())
        val account = auth.requestAccount
        val base = "/api/v1/dsh/bridge?deviceId=${URLEncoder.encode(deviceId, "UTF-8")}"
        val r = get(base, account = account)
        checkRequestAccount(account)
        return r
    }

    suspend fun dshStatus(deviceId: String): JSONObject {
        require(deviceId.isNotBlank())
        val account = auth.requestAccount
        val base = "/api/v1/dsh/status?deviceId=${URLEncoder.encode(deviceId, "UTF-8")}"
        val r = get(base, account = account)
        checkRequestAccount(account)
        // Without "selected", the response is returned unchecked. With it, check throws unless the
        // source device matches the requested one.
        val s = r.optJSONObject("selected")
        if (s != null) {
            check(s.getString("sourceDeviceId") == deviceId)
            // A missing capabilities object or dshProtocol also fails here, since optInt gives 0
            // and a null object never equals 1.
            if (s.optJSONObject("capabilities")?.optInt("dshProtocol") != 1)
                error("dsh_upgrade_required")
        }
        return r
    }

    // Publishes the channel's session key, wrapped for the target device and for this device.
    suspend fun dshPrepareChannel(deviceId: String, channel: String) {
        // Nothing is published when E2E protection is not required.
        if (!prefs.e2eProtectionRequired) return
        val account = auth.requestAccount
        // The session key must exist before cekOrNull reads it below, or requireNotNull throws.
        e2eKeyStore.ensureSessionKey(this, "dsh", channel)
        val prepared = e2eKeyStore.prepareAtomicCreate(this, "dsh", channel, deviceId)
        val peers = get("/api/v1/dsh/peer-keys?exclude=${URLEncoder.encode(e2eKeyStore.deviceId(), "UTF-8")}", account = account)
        checkRequestAccount(account)
        // Keys holds two entries: the prepared wrap for the target device and a wrap with this
        // device's own public key. getInt throws if "revision" is missing.
        val body = JSONObject().put("sessionId", channel).put("keyRevision", prepared.keyEpoch)
            .put("peerRevision", peers.getInt("revision"))
            .put("keys", JSONArray()
                .put(JSONObject().put("deviceId", prepared.machineId).put("wrappedCek", prepared.wrappedCek))
                .put(JSONObject().put("deviceId", e2eKeyStore.deviceId()).put("wrappedCek",
                    E2ECrypto.wrapCEK(requireNotNull(e2eKeyStore.cekOrNull("dsh", channel)), e2eKeyStore.publicKeyB64(), channel))))
        post("/api/v1/dsh/session-keys", body, account = account)
    }

    /** Sends one dsh request, sealed when E2E protection is required, and returns the checked result payload. */
    suspend fun dshRpc(
        deviceId: String,
        ownerEpoch: String,
        sessionId: String,
        kind: String,
        requestId: String,
        payload: JSONObject?,
        beforeHandoff: () -> Unit = {},
        isCurrent: () -> Boolean
    ): JSONObject {
        // Captures the account once so that every call in this request uses it, and it is
        // rechecked after each suspending step.
        val requestAccount = auth.requestAccount
        check(isCurrent()) { "dsh_scope_changed" }
        var request = JSONObject()
            .put("type", "dsh_request")
            .put("sourceDeviceId", deviceId)
            .put("ownerEpoch", ownerEpoch)
            .put("sessionId", sessionId)
            .put("kind", kind)
            .put("requestId", requestId)
            .put("payload", payload)
        // Stays null when E2E protection is not required.
        var bridgeEpoch: String? = null
        if (prefs.e2eProtectionRequired) {
            e2eKeyStore.ensureSessionKey(this, "dsh", sessionId)
            val status = dshStatus(deviceId).getJSONObject("selected")
            // Sealing goes ahead only if the selected device still reports the same owner epoch
            // and a ready service.
            check(status.getString("ownerEpoch") == ownerEpoch && status.optBoolean("serviceReady"))
            val keys = get(
                "/api/v1/dsh/peer-keys?exclude=${
                    URLEncoder.encode(e2eKeyStore.deviceId(), "UTF-8")
                }",
                account = requestAccount
            )
            checkRequestAccount(requestAccount)
            // The status and key fetches can suspend, so the scope is checked again before
            // sealing.
            check(isCurrent()) { "dsh_scope_changed" }
            bridgeEpoch = status.getString("e2eBridgeEpoch")
            request = E2EProtectedFrame.seal(
                request,
                mapOf("payload" to E2EProtectedFrame.Encoding.JSON),
                sessionId,
                "dsh",
                keys.getInt("revision"),
                status.getString("e2eBridgeEpoch"),
                e2eKeyStore
            )
        }
        checkRequestAccount(requestAccount)
        // Upper bound on the encoded request body (12 MiB).
        val body = request.toString().toByteArray(Charsets.UTF_8)
        require(body.size <= 12 * 1024 * 1024)
        val response =
            post("/api/v1/dsh/rpc?deviceId=${URLEncoder.encode(deviceId, "UTF-8")}", request,
                account = requestAccount) {
                    check(isCurrent()) { "dsh_scope_changed" }
                    // Records the bridge epoch only after the scope check passes, just before the
                    // request is handed off; it stays null when E2E protection is not required.
                    e2eKeyStore.noteBridgeEpoch("dsh", bridgeEpoch)
                    beforeHandoff()
                }
        checkRequestAccount(requestAccount)
        check(isCurrent()) { "dsh_scope_changed" }
        val result = E2EProtectedFrame.openInbound(
            response,
            "dsh",
            e2eKeyStore,
            prefs.e2eProtectionRequired
        )
        // The result must repeat every identifying field of the request, or it is rejected.
        check(
            result.getString("type") == "dsh_result" &&
                result.getString("sessionId") == sessionId &&
                result.getString("sourceDeviceId") == deviceId &&
                result.getString("ownerEpoch") == ownerEpoch &&
                result.getString("requestId") == requestId &&
                result.getString("kind") == kind
        ) { "Check failed." }
        val resultPayload = result.getJSONObject("payload")
        // A missing or false "ok" throws, with "dsh_operation_failed" as the default error.
        if (!resultPayload.optBoolean("ok")) {
            throw DshOperationException(
                resultPayload.optString("error", "dsh_operation_failed"),
                resultPayload.opt("operationState") as? String
            )
        }
        // An "operation" with a null result yields an empty object; any other kind with a null
        // result makes getJSONObject throw.
        return if (resultPayload.isNull("result") && kind == "operation") {
            JSONObject()
        } else {
            resultPayload.getJSONObject("result")
        }
    }

    // ── DSH Watch ──

    /**
     * Streams server-sent events from the DSH watch endpoint for [deviceId].
     * The underlying call has no read timeout and is cancelled when the flow closes.
     */
    fun dshWatch(deviceId: String): Flow<JSONObject> = channelFlow {
        val account = auth.requestAccount
        val request = addAuth(
            Request.Builder().url(
                "https://api.service.example/api/v1/dsh/watch?deviceId=" + URLEncoder.encode(deviceId, "UTF-8")
            ),
            account,
        ).addHeader("Accept", "text/event-stream").get().build()
        // Read timeout 0 disables it, because an event stream can sit idle between events. A
        // derived builder keeps the shared client's other settings.
        val streamClient = client.newBuilder().readTimeout(0L, TimeUnit.SECONDS).build()
        val call = streamClient.newCall(request)
        val job = launch(Dispatchers.IO) {
            call.execute().use { response ->
                val body = response.body ?: return@launch
                body.byteStream().bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        if (line.startsWith("data: ")) {
                            // Drops the six-character "data: " prefix. Other SSE fields such as
                            // "event:" or "id:" are ignored, and each data line is parsed on its
                            // own.
                            val jsonStr = line.substring(6).trim()
                            if (jsonStr.isNotEmpty()) {
                                // A line that is not valid JSON is skipped without ending the
                                // stream.
                                try {
                                    send(JSONObject(jsonStr))
                                } catch (_: Exception) {}
                            }
                        }
                    }
                }
            }
        }
        // Cancelling the call aborts the blocking read inside execute(); cancelling the job alone
        // would not unblock it.
        awaitClose { call.cancel(); job.cancel() }
    }


    // ── Pi sessions ──

    /** Ensures a CEK exists for this pi session. */
    suspend fun piEnsureSessionKey(sessionId: String) {
        e2eKeyStore.ensureSessionKey(this, "pi", sessionId)
    }

    /**
     * Fetches the pi status for the device. If a source machine is selected,
     * it must be the requested device.
     */
    suspend fun piStatus(deviceId: String): JSONObject {
        require(deviceId.isNotBlank())
        val account = auth.requestAccount
        val path = "/api/v1/pi/status?deviceId=" + URLEncoder.encode(deviceId, "UTF-8")
        val response = get(path, account = account)
        // The account captured before the request is checked again once the response arrives,
        // before the response is used.
        checkRequestAccount(account)
        val selected = response.optJSONObject("selected")
        // getString throws if "selected" lacks sourceDeviceId.
        if (selected != null && selected.getString("sourceDeviceId") != deviceId)
            error("Check failed.")
        return response
    }


    /** Fetch the peer-key registry, then ensure and upload a CEK envelope. */
    suspend fun piPrepareChannel(deviceId: String, channel: String) {
        // When protection is not required, no key is created and nothing is fetched or uploaded.
        if (!prefs.e2eProtectionRequired) return
        val account = auth.requestAccount
        e2eKeyStore.ensureSessionKey(this, "pi", channel)
        val envelope = e2eKeyStore.prepareAtomicCreate(this, "pi", channel, deviceId)
        val peers = get(
            "/api/v1/pi/peer-keys?exclude=" + URLEncoder.encode(e2eKeyStore.deviceId(), "UTF-8"),
            account = account,
        )
        checkRequestAccount(account)
        // The key epoch and the peer registry revision go together. One CEK copy is wrapped for
        // envelope.machineId and one for this device's own public key.
        val body = JSONObject()
            .put("sessionId", channel)
            .put("keyRevision", envelope.keyEpoch)
            .put("peerRevision", peers.getInt("revision"))
            .put("keys", JSONArray()
                .put(JSONObject().put("deviceId", envelope.machineId).put("wrappedCek", envelope.wrappedCek))
                .put(JSONObject().put("deviceId", e2eKeyStore.deviceId()).put(
                    "wrappedCek", E2ECrypto.wrapCEK(
                        requireNotNull(e2eKeyStore.cekOrNull("pi", channel)),
                        e2eKeyStore.publicKeyB64(), channel),
                )))
        post("/api/v1/pi/session-keys", body, account = account)
    }

    suspend fun piRpc(
        deviceId: String,
        ownerEpoch: String,
        sessionId: String,
        kind: String,
        requestId: String,
        payload: JSONObject,
        isCurrent: () -> Boolean,
    ): JSONObject {
        // Captured once before any suspension, so every later checkRequestAccount call compares
        // against the account this request started under.
        val requestAccount = auth.requestAccount
        check(isCurrent()) { "pi_scope_changed" }
        var e2eEpoch: String? = null
        val body = JSONObject()
            .put("type", "pi_request")
            .put("sourceDeviceId", deviceId)
            .put("ownerEpoch", ownerEpoch)
            .put("sessionId", sessionId)
            .put("kind", kind)
            .put("requestId", requestId)
            .put("payload", payload)
        val transparentBody =
            if (prefs.e2eProtectionRequired) {
                e2eKeyStore.ensureSessionKey(this, "pi", sessionId)
                val status = piStatus(deviceId)
                val selected = status.optJSONObject("selected")
                if (selected == null || !selected.optBoolean("serviceReady")) {
                    throw PiOperationException("pi_bridge_offline", "rejected")
                }
                if (selected.getString("ownerEpoch") != ownerEpoch) {
                    throw PiOperationException("pi_owner_mismatch", "rejected")
                }
                val encodedExclude =
                    URLEncoder.encode(e2eKeyStore.deviceId(), "UTF-8")
                val peerKeys = get("/api/v1/pi/peer-keys?exclude=$encodedExclude", account = requestAccount)
                checkRequestAccount(requestAccount)
                // Re-checked because the status and peer-key calls suspend, and the scope may
                // change meanwhile.
                check(isCurrent()) { "pi_scope_changed" }
                e2eEpoch = selected.getString("e2eBridgeEpoch")
                E2EProtectedFrame.seal(
                    original = body,
                    protectedFields = mapOf("payload" to E2EProtectedFrame.Encoding.JSON),
                    sessionId = sessionId,
                    engine = "pi",
                    peerRevision = peerKeys.getInt("revision"),
                    bridgeEpoch = selected.getString("e2eBridgeEpoch"),
                    keyStore = e2eKeyStore,
                )
            } else {
                body
            }
        checkRequestAccount(requestAccount)
        val encoded = transparentBody.toString()
        val byteCount = encoded.toByteArray(Charsets.UTF_8).size
        // The limit is on the UTF-8 byte length of the body, not its character count: 8 * 1024 *
        // 1024 = 8,388,608 bytes.
        require(byteCount <= 8 * 1024 * 1024)
        val response = try {
            postRequest(
                transparentBody,
                "/api/v1/pi/rpc?deviceId=${URLEncoder.encode(deviceId, "UTF-8")}",
                account = requestAccount,
                onHandoff = {
                    check(isCurrent()) { "pi_scope_changed" }
                    e2eKeyStore.noteBridgeEpoch("pi", e2eEpoch)
                },
                httpClient = client,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            val (status, code) = ComputerLinkHttpError.parse(error)
            if (status == 409 && code == "pi_owner_mismatch" ||
                status == 503 && (code == "pi_bridge_offline" || code == "pi_request_capacity")
            ) {
                // The code is non-null here because the condition above matched it against a
                // literal.
                throw PiOperationException(requireNotNull(code), "rejected")
            }
            throw error
        }
        checkRequestAccount(requestAccount)
        check(isCurrent()) { "pi_scope_changed" }
        val envelope = E2EProtectedFrame.openInbound(
            response,
            "pi",
            e2eKeyStore,
            requireProtected = prefs.e2eProtectionRequired,
        )
        // The reply must echo every identifying field of this request, so a reply meant for
        // another session, device, owner epoch or request fails here.
        check(envelope.getString("type") == "pi_result")
        check(envelope.getString("sessionId") == sessionId)
        check(envelope.getString("sourceDeviceId") == deviceId)
        check(envelope.getString("ownerEpoch") == ownerEpoch)
        check(envelope.getString("requestId") == requestId)
        check(envelope.getString("kind") == kind)
        val inner = envelope.getJSONObject("payload")
        if (!inner.optBoolean("ok")) {
            throw PiOperationException(
                inner.optString("error", "pi_operation_failed"),
                inner.opt("delivery") as? String,
            )
        }
        // An "operation" with a null result yields an empty object instead of failing.
        if (inner.isNull("result") && kind == "operation") return JSONObject()
        // The "models" result is a JSON array, so it is wrapped under a "models" key.
        if (kind == "models") return JSONObject().put("models", inner.getJSONArray("result"))
        return inner.getJSONObject("result")
    }

    // MARK: - Pi Watch (SSE stream)
    fun piWatch(deviceId: String): Flow<JSONObject> = channelFlow {
        // Read once so the header and any token invalidation below refer to the same account.
        val account = auth.requestAccount
        val request = addAuth(Request.Builder().url("$DIRECT_BASE_URL/watch?deviceId=${URLEncoder.encode(deviceId, "UTF-8")}"), account)
            .addHeader("Accept", "text/event-stream")
            .get()
            .build()
        // No read timeout: the stream stays open until the collector goes away
        val watchClient = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
        val call = watchClient.newCall(request)
        // The reader forwards `ready` markers and opened `pi_event` frames (PiWatchReader.kt).
        val reader = launch(Dispatchers.IO) { readPiStream(call, this@channelFlow, account, deviceId) }
        // Runs when the collector stops or the channel closes; stops both the HTTP call and the
        // reader coroutine.
        awaitClose {
            call.cancel()
            reader.cancel()
        }
    }.buffer(0)

    // Accessory 元数据（自定义名称/编号/备注）—— 跟 instanceKey 走
    data class AccessoryMetadata(
        val instanceKey: String,
        val deviceId: String,
        val customName: String?,
        val userNumber: String?,
        val note: String?,
        val shareSessionLabels: Boolean,
        val collision: Boolean = false,
    )

    data class AccountStats(
        val heatmap: List<UsageHeatmapDay>,
        val voice: UsageVoiceStats,
        val usage: UsageAppStats?,
        val coding: UsageCodingStats?,
        val level: UsageLevelInfo,
    )

    data class CCDirEntry(val name: String, val path: String)
    data class CCDirListing(val path: String, val parent: String?, val entries: List<CCDirEntry>)

    data class CCTermInputResult(val confirmed: Boolean, val requestId: String?)

    data class CCTermStartResponse(val termId: String, val sessionId: String)

    /**
     * javax.inject Singleton asks the injector for one shared instance per scope; nested result types
     * are referenced as QuanemexCloudAPI.CcSendResult and similar.
     */
    data class CcAttachResult(
        val createdSessionId: String?,
        val e2eKeyReady: Boolean
    )

    data class CodexIntentStatus(
        val intentId: String,
        val threadId: String,
        val state: String,
        val deliveryOwner: String,
        val failureCode: String?,
        val safeToRetry: Boolean,
    )

    data class CodexCreateTurnResult(
        val intentId: String,
        val createdSessionId: String?,
        val delivered: Boolean,
        val cloudQueued: Boolean,
        val deliveryPending: Boolean,
        val state: String,
        val deliveryOwner: String,
        val safeToRetry: Boolean,
        val receiptDecision: CodexSendReceiptDecision,
    )

    /**
     * Only serverSafeToRetry has a default, so constructors may omit it and it stays null,
     * separate from the non-null safeToRetry.
     */
    data class CcSendResult(
        val requestId: String,
        val cloudQueued: Boolean,
        val deliveryConfirmed: Boolean,
        val state: String?,
        val safeToRetry: Boolean,
        val deliveryUnconfirmed: Boolean,
        val receiptDecision: CodexSendReceiptDecision,
        val serverSafeToRetry: Boolean? = null,
    )

    data class CodexControlSubmitResult(
        val ok: Boolean,
        val status: String,
        val error: String?,
    )

    data class CodexPendingControl(
        val controlRequestId: String,
        val state: String,
        val displayPayload: JSONObject,
        val routeEvidence: JSONObject?,
    )

    data class ComputerSendResponse(
        val ok: Boolean,
        val sessionId: String?,
        val text: String?,
        val error: String?,
        val errorInfo: ComputerErrorInfo? = null,
        val accepted: Boolean = false,
        val queued: Int = 0,
        val capabilityLimit: String? = null,
        val engine: String? = null,
    )

    /**
     * images defaults to an empty list, never null; sentAt may be null when no send time is given.
     */
    data class ComputerMessage(
        val id: String,
        val role: String,
        val text: String,
        val card: String? = null,
        val errorInfo: ComputerErrorInfo? = null,
        val linkJson: String? = null,
        val images: List<ComputerPaperImage> = emptyList(),
        val sentAt: Long? = null,
    )

    data class ComputerSessionDetail(
        val id: String,
        val online: Boolean? = null,
        val sourceDeviceId: String = "",
        val title: String?,
        val messages: List<ComputerMessage>,
        val revision: Int = 0,
        val pendingInteractions: List<String>? = null,
    )

    /**
     * Every argument has a default, so this builds with no arguments, and the three nullable
     * dependencies stay null.
     */
    data class ComputerSessionRow(
        val id: String,
        val title: String?,
        val updatedAt: Double?,
    )

    data class ComputerSessionDirectory(
        val sessions: List<ComputerSessionRow>,
        val sidebar: ComputerSidebar?,
    )

    /**
     * Only ok and online are required. Unset fields mean protocol version 1, every feature flag
     * off, and empty ids.
     */
    data class ComputerStatus(
        val ok: Boolean,
        val online: Boolean,
        val hasSyncedPaper: Boolean = false,
        val lastFocusedSessionId: String = "",
        val protocolVersion: Int = 1,
        val machineId: String = "",
        val events: Boolean = false,
        val queue: Boolean = false,
        val questions: Boolean = false,
        val approvals: Boolean = false,
        val steer: Boolean = false,
        val promptMedia: Boolean = false,
    )

    data class CursorUsageWindow(
        val remainingCents: Double?,
        val limitCents: Double?,
        val usedPercent: Double?,
        val remainingPercent: Double?,
        val resetsAt: Double?,
    )

    data class DeviceSkillPreference(
        val skillId: String,
        val enabled: Boolean,
    )

    data class DictionarySnapshot(
        val words: List<String>,
        val version: Int,
        val limit: Int,
        val aliases: Map<String, List<String>>? = null,
    )

    /**
     * Extends IllegalStateException, so catching that type also catches a version conflict. The
     * server's current snapshot is carried with it.
     */
    class DictionaryConflictException(val server: DictionarySnapshot) :
        IllegalStateException("dictionary_version_conflict")

    private data class DiskAgentSessionPayload(
        val payload: AgentSessionPayload,
        val fetchedAtMs: Long,
    )

    data class EngineUsageResponse(
        val windows: List<EngineUsageWindow> = emptyList(),
        val observedAt: Double? = null,
        val stale: Boolean = true,
        val sourceDeviceId: String? = null,
        val sourceScope: String? = null,
        val error: String? = null
    )

    /**
     * One window of an engine usage meter, identified by id. usedPercent and resetsAt are nullable
     * without defaults, so a caller must state explicitly when a window has no reading or no reset
     * time. sourceUpdatedAt defaults to null when the source gives no update time.
     */
    data class EngineUsageWindow(
        val id: String,
        val usedPercent: Double?,
        val resetsAt: Double?,
        val sourceUpdatedAt: Double? = null
    )

    // --- Grok bridge and session creation ---

    /** State of a Grok bridge runtime: whether it is online and ready, and why not. */
    data class GrokBridgeInfo(
        val online: Boolean,
        val ready: Boolean,
        val notReadyReason: String?
    )

    /** Result of creating a Grok session. */
    data class GrokCreateResult(
        val ok: Boolean,
        val sessionId: String?,
        val delivered: Boolean?,
        val error: String?,
        /** The device that received the create request, when reported. */
        val sourceDeviceId: String? = null
    )

    // --- Grok live transport ---

    // Nested data holders of QuanemexCloudAPI for Grok events, history pages and turns,
    // scoped requests, send results and sessions.
    /**
     * Only seq, kind, text and paramsJson are non-null; every other field may be null, so readers
     * must handle each being absent.
     */
    data class GrokEvent(
        val seq: Int,
        val kind: String,
        val text: String,
        val requestId: String?,
        val promptId: String?,
        val title: String?,
        val ok: Boolean?,
        val callId: String?,
        val tool: String?,
        val engine: String?,
        val paramsJson: String,
        val phase: String?,
        val tuiPhase: String?,
        val active: Boolean?,
        val startedAt: String?,
        val label: String?,
        val id: String?,
        val toolCallId: String?,
        val toolTextMode: String?,
        val media: List<CCMedia>?,
        val mediaTurnId: String?
    )

    /**
     * media defaults to null, so a text-only turn needs just kind and text.
     */
    data class GrokHistoryTurn(
        val kind: String,
        val text: String,
        val media: List<CCMedia>? = null
    )

    data class GrokHistoryPage(
        val turns: List<GrokHistoryTurn>,
        val startIndex: Int,
        val total: Int
    )

    /**
     * Private, so scoped requests exist only inside QuanemexCloudAPI; deviceId and selection may
     * both be null.
     */
    internal data class GrokScopedRequest(
        val path: String,
        val deviceId: String?,
        val selection: Pair<Any, String?>?
    )

    data class GrokSendResult(
        val delivered: Boolean,
        val error: String?
    )

    /**
     * Only key, displayName, status, cwd and presence are required; the rest have defaults
     * (activity "idle", totalMessages 0, empty activeFlags), so a sparse session record still
     * builds.
     */
    data class GrokSession(
        val key: String,
        val displayName: String,
        val status: String,
        val cwd: String,
        val presence: String,
        val activity: String = "idle",
        val workPhase: String? = null,
        val tuiPhase: String? = null,
        val phaseStartedAt: String? = null,
        val tuiLabel: String? = null,
        val updatedAt: String? = null,
        val lastActiveAt: String? = null,
        val totalMessages: Int = 0,
        val model: String? = null,
        val effort: String? = null,
        val permissionMode: String? = null,
        val gitBranch: String? = null,
        val lastTurnSummary: String? = null,
        val pendingPromptId: String? = null,
        val pendingPromptTitle: String? = null,
        val activeFlags: List<String> = emptyList(),
        val hasUnreadTurn: Boolean = false,
        val sourceDeviceId: String? = null
    )

    /**
     * The injector hands out one shared instance; the nested types are immutable values with no link
     * to it.
     */
    /**
     * sourceDeviceId defaults to null so callers may omit it; each session also carries its own.
     */
    data class GrokSessionsResult(
        val sessions: List<GrokSession>,
        val online: Boolean,
        val ready: Boolean,
        val sourceDeviceId: String? = null,
    )

    /**
     * Any of the three figures may be null, so readers must handle a missing value.
     */
    data class GrokUsageWindow(
        val id: String,
        val usedPercent: Double?,
        val remainingPercent: Double?,
        val resetsAt: Double?,
    )

    data class UsageAppStats(
        val activeDays: Int,
        val currentStreak: Int,
        val monthActiveDays: Int,
    )

    // Nested data types that hold coding and voice usage statistics, a heatmap day and a level record.
    data class UsageVoiceStats(
        val totalChars: Int,
        val totalWords: Int,
        val totalCount: Int,
        val monthChars: Int,
        val bleShare: Double,
        val savedMinutes: Int,
        val savedSeconds: Int,
        val streakDays: Int
    )

    /**
     * topModel has no default but sits after defaulted shares, so a call that leaves out
     * codexShare, grokShare or cursorShare must pass topModel and later fields by name.
     */
    data class UsageCodingStats(
        val activeDays: Int,
        val sessions: Int,
        val longestStreak: Int,
        val currentStreak: Int,
        val ccShare: Double,
        val codexShare: Double? = null,
        val grokShare: Double? = null,
        val cursorShare: Double? = null,
        val topModel: String?,
        val kimiShare: Double? = null,
        val dshShare: Double? = null,
        val piShare: Double? = null
    )

    /**
     * Per-tool turn counts default to null, so a day built without them compares unequal to an
     * otherwise identical day that sets them to zero.
     */
    data class UsageHeatmapDay(
        val day: String,
        val voiceChars: Int,
        val codingTurns: Int,
        val level: Int,
        val ccTurns: Int? = null,
        val codexTurns: Int? = null,
        val grokTurns: Int? = null,
        val cursorTurns: Int? = null,
        val kimiTurns: Int? = null,
        val dshTurns: Int? = null,
        val piTurns: Int? = null
    )

    data class UsageLevelInfo(
        val current: Int,
        val progress: Double
    )

}
