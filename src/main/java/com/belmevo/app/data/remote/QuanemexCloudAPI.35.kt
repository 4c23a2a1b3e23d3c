package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.media.AgentImageLoadLedger
import com.belmevo.app.data.media.MediaGoneRegistry
import com.belmevo.app.data.media.MediaObjectIdentity
import com.belmevo.app.data.media.MediaRenewalCoalescer
import com.belmevo.app.data.media.RenewedMediaUrlCache
import com.belmevo.app.data.model.EnsureRelayResult
import com.belmevo.app.data.model.PairingBindResult
import com.belmevo.app.data.model.PendingUnbind
import com.belmevo.app.data.model.UploadResult
import com.belmevo.app.data.subscription.SubscriptionAccount
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI private constructor(
    private val e2eKeyStore: E2EKeyStore,
    private val workDevices: AgentWorkDeviceStore,
    private val transcriptMediaFlights: MediaRenewalCoalescer,
    private val transcriptImages: AgentImageLoadLedger,
) {
    /**
     * With replay 0, a restore emitted while nothing collects is not kept for later collectors.
     * DROP_OLDEST means tryEmit never fails, and since every event is Unit, dropping older ones
     * loses nothing.
     */
    private val _unbindRestored = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val unbindRestored: SharedFlow<Unit> = _unbindRestored.asSharedFlow()
    private val renewedMediaUrls = RenewedMediaUrlCache()
    private val goneMedia = MediaGoneRegistry()
    /**
     * This instance is separate from the injected transcriptMediaFlights. clearRenewedMediaUrls
     * clears both.
     */
    private val renewalCoalescer = MediaRenewalCoalescer()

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
            uploadMediaBlock(owner, filename, mimeType, bytes)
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
    fun isMediaGone(url: String, mediaId: String? = null): Boolean =
        goneMedia.isGone(currentUserIdForStorage(), MediaObjectIdentity.key(url, mediaId))

    fun markMediaGone(url: String, mediaId: String? = null) =
        goneMedia.markGone(currentUserIdForStorage(), MediaObjectIdentity.key(url, mediaId))

    /**
     * With no storage user id, or on a cache miss, the original url is returned unchanged.
     */
    fun cachedFreshMediaUrl(url: String): String =
        currentUserIdForStorage()?.let { renewedMediaUrls.get(it, url) } ?: url

    suspend fun renewMediaUrl(url: String): String = withContext(Dispatchers.IO) {
        renewMediaUrlBlock(url)
    }

}
