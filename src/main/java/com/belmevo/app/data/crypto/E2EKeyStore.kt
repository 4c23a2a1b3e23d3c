package com.belmevo.app.data.crypto

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.kimi.ManagedAgentEngine
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Persists E2E identity keys (device X25519 key pair) and the in-memory session CEK cache.
 *
 * - Device identity keys are stored in [EncryptedSharedPreferences].
 * - In-memory CEK cache is session-scoped; call [evictSession] on session close.
 */
@Singleton
class E2EKeyStore @Inject constructor(
    @ApplicationContext private val context: Context,
    accounts: AccountSubscriptionStore,
) {
    companion object {
        private const val TAG = "E2EKeyStore"
        private const val PREFS_NAME = "belmevo_e2e_keys"
        private const val KEY_DEVICE_ID = "e2e_device_id"
        private const val KEY_PRIV_B64  = "e2e_priv_b64"
        private const val KEY_PUB_B64   = "e2e_pub_b64"
        private const val KEY_SEQUENCE_HIGH_WATER = "e2e_sender_sequence_high_water_v2"
        /**
         * Each reservation covers 256 sequences, so prefs are written once per 256 allocations.
         */
        private const val SEQUENCE_RESERVATION = 256L
    }

    // ── Dependencies ──────────────────────────────────────────────────────

    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    // Scoped cache key → CEK. In-memory only.
    private val cekCache = ConcurrentHashMap<String, ByteArray>()
    private val keyScope = E2EKeyScope(accounts)
    private fun cacheKey(engine: String, sessionId: String): String {
        return keyScope.key(engine, sessionId)
    }
    // Key revision of each cached CEK.
    private val revisionCache = ConcurrentHashMap<String, Int>()
    // Serializes endpoint lookup and wrapped-CEK installation per session/engine.
    private val ensureMutexes = ConcurrentHashMap<String, Mutex>()
    // Highest peer-directory revision seen per engine.
    private val peerRevisionCache = ConcurrentHashMap<String, Int>()
    // Latest bridge epoch seen per engine.
    private val bridgeEpochCache = ConcurrentHashMap<String, String>()
    /**
     * Guards nextSequence and sequenceLimit together; both fields are only read or written under
     * this lock.
     */
    private val sequenceLock = Any()
    private var nextSequence = 0L
    private var sequenceLimit = 0L

    // ── Device identity ───────────────────────────────────────────────────

    /** Stable UUID for this Android device (generated once, stored encrypted). */
    @Synchronized
    fun deviceId(): String {
        var id = prefs.getString(KEY_DEVICE_ID, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    /**
     * Returns the base64-encoded X25519 public key for this device.
     * Generates and stores a new key pair on first call.
     */
    @Synchronized
    fun publicKeyB64(): String {
        val existing = prefs.getString(KEY_PUB_B64, null)
        // Public and private keys are written in the same edit, so they are stored together.
        if (existing != null) return existing
        val (pub, priv) = E2ECrypto.generateDeviceKeyPair()
        prefs.edit()
            .putString(KEY_PUB_B64, pub)
            .putString(KEY_PRIV_B64, priv)
            .apply()
        Log.d(TAG, "Generated new device X25519 key pair")
        return pub
    }

    private fun privateKeyB64(): String? = prefs.getString(KEY_PRIV_B64, null)

    /**
     * Exports the device identity, including its private key, as an encoded recovery package.
     */
    fun exportRecoveryPackage(): String {
        val publicKey = publicKeyB64()
        // Throws when only the public key is stored.
        val privateKey = privateKeyB64() ?: throw IllegalStateException("device private key unavailable")
        return E2ERecoveryPackage
            .create(deviceId(), publicKey, E2ECrypto.canonicalPrivateKeyB64(privateKey))
            .encoded()
    }

    /** Replaces the stored identity with the one in a recovery package, restoring the previous values if the write fails. */
    fun importRecoveryPackage(encoded: String) {
        // Decoding runs before anything is read or written, so a malformed package throws with the
        // stored identity untouched.
        val package_ = E2ERecoveryPackage.decode(encoded)
        val previous = mapOf(
            KEY_DEVICE_ID to prefs.getString(KEY_DEVICE_ID, null),
            KEY_PUB_B64 to prefs.getString(KEY_PUB_B64, null),
            KEY_PRIV_B64 to prefs.getString(KEY_PRIV_B64, null),
        )
        // commit, not apply, so the outcome is known before deciding on rollback.
        val staged = prefs.edit()
            .putString(KEY_DEVICE_ID, package_.deviceId)
            .putString(KEY_PUB_B64, package_.publicKeyB64)
            .putString(KEY_PRIV_B64, package_.privateKeyB64)
            .commit()
        if (!staged) {
            // Keys that were absent before are removed rather than written back, restoring the
            // previous state exactly.
            val rollback = prefs.edit()
            previous.forEach { (key, value) ->
                if (value == null) {
                    rollback.remove(key)
                } else {
                    rollback.putString(key, value)
                }
            }
            if (!rollback.commit()) {
                throw IllegalStateException("recovery identity rollback failed")
            }
            throw IllegalStateException("recovery identity could not be stored")
        }
        // Cached session keys belong to the previous identity.
        clearAll()
    }

    // ── CEK management ────────────────────────────────────────────────────

    /**
     * Returns whether a CEK is already cached for this engine session.
     */
    fun hasCek(engine: String, sessionId: String): Boolean = cekCache.containsKey(cacheKey(engine, sessionId))

    /** Checks both the cc and codex engines. */
    fun hasCek(sessionId: String): Boolean = hasCek("cc", sessionId) || hasCek("codex", sessionId)

    /**
     * Returns the cached CEK for [sessionId], or null if not yet received/derived.
     */
    fun cekOrNull(engine: String, sessionId: String): ByteArray? = cekCache[cacheKey(engine, sessionId)]
    /**
     * cc is checked before codex, so a cc key wins when both engines hold one.
     */
    fun cekOrNull(sessionId: String): ByteArray? = cekOrNull("cc", sessionId)
        ?: cekOrNull("codex", sessionId)

    /** Revision of the cached CEK for this session, or null if not yet cached. */
    fun keyRevision(engine: String, sessionId: String): Int? = revisionCache[cacheKey(engine, sessionId)]

    fun notePeerRevision(engine: String, revision: Int) {
        if (revision < 0) return
        // compute keeps the maximum atomically, so a late, lower revision never lowers the value.
        // Negative revisions are ignored, and an engine with no entry reads as 0.
        peerRevisionCache.compute(cacheKey(engine, "")) { _, current -> maxOf(current ?: 0, revision) }
    }

    fun minimumPeerRevision(engine: String): Int = peerRevisionCache[cacheKey(engine, "")] ?: 0

    fun noteBridgeEpoch(engine: String, epoch: String?) {
        if (!epoch.isNullOrBlank()) bridgeEpochCache[cacheKey(engine, "")] = epoch
    }

    fun bridgeEpoch(engine: String): String? = bridgeEpochCache[cacheKey(engine, "")]

    /** Allocates a monotonic outbound sequence, persisting a reserved block ahead of use. */
    fun nextOutboundSequence(): Long = synchronized(sequenceLock) {
        // nextSequence is 0 on the first call after process start, which forces a fresh block to
        // be reserved from storage.
        if (nextSequence <= 0L || nextSequence >= sequenceLimit) {
            val persisted = prefs.getLong(KEY_SEQUENCE_HIGH_WATER, 0L)
            // The millisecond clock is capped at 9_007_199_254_000 before multiplying by 1_000, so
            // the floor never exceeds 9_007_199_254_000_000, which is just under 2^53 and stays
            // exactly representable as a double. For example, 1_700_000_000_000 ms gives a floor
            // of 1_700_000_000_000_000.
            val clockFloor = System.currentTimeMillis().coerceAtMost(9_007_199_254_000L) * 1_000L
            // Starting past both the persisted high-water mark and the clock floor means a restart
            // never reuses a reserved block, even if the clock moved backwards or prefs were
            // wiped.
            val start = maxOf(persisted + 1L, clockFloor)
            // With start = 1_000 this persists 1_255, so sequences 1_000..1_255 are handed out and
            // sequenceLimit is 1_256. addExact throws ArithmeticException instead of wrapping on
            // overflow.
            val nextPersisted = Math.addExact(start, SEQUENCE_RESERVATION - 1L)
            // The block is written synchronously before any of its numbers are returned, so a
            // crash mid-block skips the unused rest rather than repeating numbers.
            if (!prefs.edit().putLong(KEY_SEQUENCE_HIGH_WATER, nextPersisted).commit()) {
                throw IllegalStateException("sender sequence persistence unavailable")
            }
            nextSequence = start
            sequenceLimit = nextPersisted + 1L
        }
        // Post-increment returns the current value and advances it, so at most sequenceLimit - 1
        // is ever returned from a block.
        nextSequence++
    }

    /**
     * Moves cached keys from a provisional create id to the committed session id.
     * Never overwrites a key already cached under the target id.
     */
    fun rekeySession(fromSessionId: String, toSessionId: String) {
        // Only cc and codex entries are moved; other engines' keys stay under the provisional id.
        listOf("cc", "codex").forEach { engine ->
            val fromKey = cacheKey(engine, fromSessionId)
            val toKey = cacheKey(engine, toSessionId)
            // When the ids match or the target already has a key, the provisional entry is left as
            // it is.
            if (fromSessionId == toSessionId || cekCache.containsKey(toKey)) return@forEach
            cekCache.remove(fromKey)?.let { cekCache[toKey] = it }
            revisionCache.remove(fromKey)?.let { revisionCache[toKey] = it }
        }
    }

    /**
     * Unwraps an X25519-wrapped CEK (received from peer or server) and caches it.
     *
     * @param wrappedCek  Base64-encoded wrapped CEK from the key exchange.
     * @param keyRevision Revision number from the server.
     */
    fun acceptWrappedSessionKey(engine: String, sessionId: String, wrappedCek: String, keyRevision: Int) {
        require(keyRevision > 0) { "invalid key revision" }
        val privB64 = privateKeyB64() ?: error("device private key unavailable")
        val key = cacheKey(engine, sessionId)
        val cek = E2ECrypto.unwrapCEK(wrappedCek, privB64, sessionId)
        cekCache[key] = cek
        revisionCache[key] = keyRevision
    }

    /**
     * Fetches the wrapped CEK for this device from the server, unwraps it, and caches it.
     */
    suspend fun ensureSessionKey(api: QuanemexCloudAPI, engine: String, sessionId: String) {
        // The ticket is taken before any check or network call, so commit can reject results
        // fetched after the account changed.
        val ticket = keyScope.ticket()
        if (hasCek(engine, sessionId)) return   // already unwrapped and cached
        val key = cacheKey(engine, sessionId)
        // One mutex per cache key, so concurrent callers for the same session make only one server
        // request.
        val mutex = ensureMutexes.computeIfAbsent(key) { Mutex() }
        try {
            mutex.withLock {
                // Rechecked under the lock because a caller that held it may have installed the
                // CEK meanwhile.
                if (hasCek(engine, sessionId)) return@withLock // another caller installed the CEK
                try {
                    val privB64 = privateKeyB64()
                    if (privB64 == null) {
                        Log.w(TAG, "ensureSessionKey: no private key — publishDeviceKey not called yet")
                        return@withLock
                    }
                    val deviceId = deviceId()
                    val resp = withContext(Dispatchers.IO) {
                        api.getSessionKeys(engine, sessionId, deviceId, account = ticket.account)
                    }
                    val wrappedCek = wrappedSessionKeyFromResponse(resp.optString("wrappedCek"))
                    if (wrappedCek == null) {
                        Log.w(TAG, "ensureSessionKey: no wrapped CEK for deviceId=$deviceId in session=$sessionId")
                        return@withLock
                    }
                    val revision = resp.optInt("keyRevision", 0)
                    // A missing or non-positive revision is not cached, keeping the same rule
                    // acceptWrappedSessionKey enforces with require.
                    if (revision <= 0) return@withLock
                    val cek = E2ECrypto.unwrapCEK(wrappedCek, privB64, sessionId)
                    // commit returns null for a stale ticket; the CEK is then not cached and the
                    // call ends with CancellationException.
                    keyScope.commit(ticket) {
                        cekCache[key] = cek
                        revisionCache[key] = revision
                    } ?: throw CancellationException("e2e_account_changed")
                    Log.d(TAG, "ensureSessionKey: CEK cached for $sessionId")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "ensureSessionKey: failed for $sessionId — ${e.message}")
                }
            }
        } finally {
            // Two-argument remove drops the entry only while it still maps to this mutex, leaving
            // any newer one in place.
            ensureMutexes.remove(key, mutex)
        }
    }

    /**
     * Bulk variant: fetches the session keys for [sessionIds] in batches and populates the CEK cache.
     */
    suspend fun hydrateSessionKeys(
        api: QuanemexCloudAPI,
        engine: String,
        sessionIds: List<String>,
        onlyMissing: Boolean = false,
    ) {
        val ticket = keyScope.ticket()
        val targets = sessionIds
            .distinct()
            .filter { !onlyMissing || cekOrNull(engine, it) == null }
        if (targets.isEmpty()) return
        val privB64 = privateKeyB64()
        if (privB64 == null) {
            Log.w(TAG, "hydrateSessionKeys: no private key — publishDeviceKey not called yet")
            return
        }
        val deviceId = deviceId()
        // A failing batch is logged and does not stop the remaining batches.
        for (batch in sessionKeyHydrationBatches(targets)) {
            try {
                val resp = withContext(Dispatchers.IO) {
                    api.getSessionKeysBatch(engine, batch, deviceId, account = ticket.account)
                }
                // Every CEK in the batch is unwrapped before commit, so one bad entry fails the
                // whole batch and nothing from it is cached.
                val results = wrappedSessionKeyEpochsFromBatchResponse(resp)
                    .map { it to E2ECrypto.unwrapCEK(it.wrappedCek, privB64, it.sessionId) }
                // Publish the whole batch only if the account is unchanged.
                keyScope.commit(ticket) {
                    notePeerRevision(engine, resp.optInt("peerRevision", 0))
                    results.forEach { (epoch, cek) ->
                        val cacheKey = cacheKey(engine, epoch.sessionId)
                        cekCache[cacheKey] = cek
                        revisionCache[cacheKey] = epoch.keyRevision
                    }
                } ?: throw CancellationException("e2e_account_changed")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "hydrateSessionKeys: batch failed — ${e.message}")
            }
        }
    }

    /**
     * Publishes this device's X25519 public key to the server.
     */
    suspend fun publishDeviceKey(
        api: QuanemexCloudAPI,
        engine: String,
        account: SubscriptionAccount = keyScope.ticket().account,
    ): Boolean {
        return try {
            val body = JSONObject().apply {
                put("deviceId", deviceId())
                put("deviceKind", "phone")
                put("publicKey", publicKeyB64())
                put("label", Build.MODEL)
            }
            val resp = api.publishDeviceKey(engine, body, account)
            val ok = resp.optBoolean("ok", false)
            if (ok) Log.d(TAG, "publishDeviceKey: OK for engine=$engine")
            ok
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "publishDeviceKey: failed — ${e.message}")
            false
        }
    }

    /** Bootstrap material for one creation: target bridge, CEK wrapped to it, and key epoch. */
    data class OutboundBootstrap(val machineId: String, val wrappedCek: String, val keyEpoch: Int = 1)

    /**
     * Checks that the selected bridge is ready, publishes the phone key, looks up the bridge's
     * public key, and wraps the provisional session's CEK (fresh unless already cached) to it.
     */
    suspend fun prepareAtomicCreate(
        api: QuanemexCloudAPI,
        engine: String,
        provisionalId: String,
        deviceId: String? = null,
    ): OutboundBootstrap {
        val ticket = keyScope.ticket()
        /**
         * Commits a no-op to test the ticket; called after each network call so results for a
         * switched account are never used.
         */
        fun checkOwner() = keyScope.commit(ticket) { true } ?: throw CancellationException("e2e_account_changed")
        checkOwner()
        /**
         * Rejects any engine outside this list before a network call is made.
         */
        require(engine in setOf("cc", "codex", "cursor", "kimi", "opencode", "antigravity", "dsh", "pi"))
        val singleKimiEngine = ManagedAgentEngine.parse(engine)
        val machineId: String
        if (engine == "dsh") {
            val sourceDeviceId = deviceId ?: throw IllegalArgumentException("Required value was null.")
            val status = api.dshStatus(sourceDeviceId)
            val selected = status.getJSONObject("selected")
            checkOwner()
            // The selected bridge id must match a bridge entry in the peer directory below.
            check(selected.getString("sourceDeviceId") == sourceDeviceId &&
                selected.optBoolean("serviceReady")
            )
            val capabilities = selected.optJSONObject("capabilities")
            check(capabilities != null && capabilities.optInt("dshProtocol") == 1)
            machineId = selected.getString("bridgeId")
            check(machineId.isNotBlank())
        } else if (engine == "pi") {
            val sourceDeviceId = deviceId ?: throw IllegalArgumentException("Required value was null.")
            val piStatus = api.piStatus(sourceDeviceId)
            val selected = piStatus.getJSONObject("selected")
            checkOwner()
            check(selected.getString("sourceDeviceId") == sourceDeviceId &&
                selected.optBoolean("serviceReady")
            )
            machineId = selected.getString("bridgeId")
            check(machineId.isNotBlank())
        } else if (singleKimiEngine != null) {
            val sourceDeviceId = deviceId ?: throw IllegalArgumentException("Required value was null.")
            val kimiStatus = api.kimiStatus(sourceDeviceId, singleKimiEngine)
            val selected = kimiStatus.getJSONObject("selected")
            checkOwner()
            check(selected.getString("sourceDeviceId") == sourceDeviceId &&
                selected.optBoolean("serviceReady")
            )
            machineId = selected.getString("bridgeId")
            check(machineId.isNotBlank())
        } else if (engine == "cursor") {
            val status = api.getCursorStatus(account = ticket.account)
            checkOwner()
            val active = status.optJSONObject("selected") ?: throw IllegalStateException("e2e_bridge_unavailable")
            // Both the top-level status and the selected bridge must report serviceReady.
            check(status.optBoolean("serviceReady", false) && active.optBoolean("serviceReady", false) &&
                versionAtLeast(active.optString("version"), "0.15.0")
            ) { "e2e_bridge_upgrade_required" }
            machineId = active.optString("bridgeId").takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("e2e_bridge_unavailable")
        } else {
            val status = api.getCCBridge(engine = engine)
            checkOwner()
            val active = status.active ?: throw IllegalStateException("e2e_bridge_unavailable")
            check(versionAtLeast(active.version, "0.15.0")) { "e2e_bridge_upgrade_required" }
            // The capability is only checked while the bridge is online.
            if (status.bridgeOnline) {
                check(status.capabilities?.encryptedAtomicCreate == true) {
                    "e2e_v2_unavailable"
                }
            }
            machineId = active.bridgeId
        }
        /**
         * The publish result is not checked here; a missing bridge key fails later at the peer
         * lookup.
         */
        publishDeviceKey(api, engine)
        checkOwner()
        /**
         * this.deviceId() is the phone's own id; the deviceId parameter is the source device of
         * the selected bridge.
         */
        val peerKeys = api.getPeerKeys(engine, this.deviceId(), account = ticket.account)
        checkOwner()
        val peers = peerKeys.optJSONArray("peers") ?: throw IllegalStateException("e2e_bridge_key_unavailable")
        val publicKeyB64 = (0 until peers.length()).asSequence()
            .map { index -> peers.getJSONObject(index) }
            .firstOrNull { peer -> peer.optString("deviceId") == machineId && peer.optString("deviceKind") == "bridge" }
            ?.optString("publicKey")
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("e2e_bridge_key_unavailable")
        return keyScope.commit(ticket) {
            val cacheKey = cacheKey(engine, provisionalId)
            val cached = cekCache[cacheKey]
            // Reusing a cached CEK keeps retries for the same provisional id consistent; otherwise
            // 32 fresh random bytes are generated.
            val cek = cached ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
            // A new CEK starts at revision 1.
            val revision = revisionCache[cacheKey] ?: 1
            if (cached == null) {
                // Cache the new key under the provisional id; it is removed again if wrapping fails.
                cekCache[cacheKey] = cek
                revisionCache[cacheKey] = revision
            }
            try {
                // Retries for the same provisional id reuse the cached CEK.
                OutboundBootstrap(machineId, E2ECrypto.wrapCEK(cek, publicKeyB64, provisionalId), revision)
            } catch (error: Exception) {
                // Only a key this call inserted is removed, so a CEK cached by an earlier attempt
                // survives a failed wrap.
                if (cached == null) {
                    cekCache.remove(cacheKey)
                    revisionCache.remove(cacheKey)
                }
                throw error
            }
        } ?: throw CancellationException("e2e_account_changed")
    }

    private fun versionAtLeastParts(value: String?): List<Int>? {
        if (value == null) return null
        // "0.15.0-beta" parses to [0, 15, 0]. "1.2" gives null because it has fewer than three
        // parts, and "a.1.2" gives null because the return inside map exits the whole function.
        return value.split(".").take(3).map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: return null }
            .takeIf { it.size == 3 }
    }

    private fun versionAtLeast(value: String?, minimum: String): Boolean {
        val actual = versionAtLeastParts(value) ?: return false
        val required = versionAtLeastParts(minimum) ?: return false
        // The first differing component decides, and equal versions count as satisfying the
        // minimum. For example, 0.16.0 vs 0.15.0 is true and 0.14.9 is false.
        return (0 until 3).firstNotNullOfOrNull { index ->
            if (actual[index] == required[index]) null else actual[index] > required[index]
        } ?: true
    }

    /** Evict CEK from memory (call on session close / logout). */
    fun evictSession(sessionId: String) {
        listOf("cc", "codex").forEach { engine ->
            val key = cacheKey(engine, sessionId)
            cekCache.remove(key)
            revisionCache.remove(key)
        }
    }

    /** Clear all cached session keys, peer revisions and bridge epochs. */
    fun clearAll() {
        keyScope.clear {
            cekCache.clear()
            revisionCache.clear()
            peerRevisionCache.clear()
            bridgeEpochCache.clear()
        }
    }
}


private const val SESSION_KEY_HYDRATION_BATCH_SIZE = 100

/**
 * Trims the value and maps null, empty or whitespace-only input to null, so callers need only a
 * null check.
 */
internal fun wrappedSessionKeyFromResponse(wrappedCek: String?): String? =
    wrappedCek?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Duplicates are removed before chunking, so each session id is requested once. For example, 250
 * distinct ids give batches of 100, 100 and 50, and an empty list gives no batches.
 */
internal fun sessionKeyHydrationBatches(sessionIds: List<String>): List<List<String>> =
    sessionIds.distinct().chunked(SESSION_KEY_HYDRATION_BATCH_SIZE)

/**
 * Entries with a blank session id or an unusable key are dropped. When a session id repeats, the
 * later entry overwrites the earlier one.
 */
internal fun usableWrappedSessionKeys(entries: List<Pair<String?, String?>>): Map<String, String> =
    buildMap {
        entries.forEach { (sessionId, wrapped) ->
            val normalizedSessionId = sessionId?.trim().orEmpty()
            val normalizedWrapped = wrappedSessionKeyFromResponse(wrapped)
            if (normalizedSessionId.isNotEmpty() && normalizedWrapped != null) {
                put(normalizedSessionId, normalizedWrapped)
            }
        }
    }

internal fun wrappedSessionKeysFromBatchResponse(json: JSONObject): Map<String, String> {
    val keys = json.optJSONArray("keys") ?: return emptyMap()
    return usableWrappedSessionKeys(buildList {
        for (index in 0 until keys.length()) {
            val item = keys.optJSONObject(index) ?: continue
            add(item.optString("sessionId") to item.optString("wrappedCek"))
        }
    })
}

/**
 * Unlike the map form, this keeps duplicate session ids. Items with a missing or non-positive
 * keyRevision are skipped.
 */
internal fun wrappedSessionKeyEpochsFromBatchResponse(json: JSONObject): List<WrappedSessionKeyEpoch> {
    val keys = json.optJSONArray("keys") ?: return emptyList()
    return buildList {
        for (index in 0 until keys.length()) {
            val item = keys.optJSONObject(index) ?: continue
            val sessionId = item.optString("sessionId").trim()
            val revision = item.optInt("keyRevision", 0)
            val wrappedCek = wrappedSessionKeyFromResponse(item.optString("wrappedCek"))
            if (sessionId.isNotEmpty() && revision > 0 && wrappedCek != null) {
                add(WrappedSessionKeyEpoch(sessionId, revision, wrappedCek))
            }
        }
    }
}
