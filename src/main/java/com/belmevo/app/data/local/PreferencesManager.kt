/*
 * Stores the app's settings in one process-wide Preferences DataStore, keeps the connection token
 * in EncryptedSharedPreferences, and keeps the login device id in a file under noBackupFilesDir.
 * Most settings are a Flow or a suspend getter/setter pair over one key, and many setters write an
 * empty string for null. The end-to-end policy is per account: its keys embed the user id, and
 * every write goes through editAccountPolicy. That path is serialized by a mutex, checked against
 * the captured owner, and may set forcedProtection while the write is pending. e2eEnabled and
 * e2eProtectionRequired combine the account state, an eagerly shared preferences snapshot and that
 * forced value.
 */
package com.belmevo.app.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.belmevo.app.data.crypto.E2EPolicyOwner
import com.belmevo.app.data.model.ConnectionCredentials
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.util.isCanonicalSessionUuid
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref

/** The app's preferences DataStore, one per process. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "quanemex_prefs")

/**
 * Hilt singleton built from the application context and the account store; its coroutine scope and
 * eager StateFlows live as long as this instance.
 */
@Singleton
class PreferencesManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val accounts: AccountSubscriptionStore,
) {
    // capture() supplies the default owner for every policy write, and commit/check wrap each step
    // of editAccountPolicy for that owner.
    private val policyOwner = E2EPolicyOwner(accounts)
    // Held for the whole of editAccountPolicy, so two policy writes never interleave their
    // forcedProtection changes or snapshot waits.
    private val policyWrites = Mutex()

    // DataStore keys
    companion object {
        // The user id is appended to these prefixes, e.g. RATING_PREFIX + "u1", giving one rating
        // key and one pending-since key per account.
        private const val RATING_PREFIX = "quanemex_app_rating_v1."
        private const val RATING_SINCE_PREFIX = "quanemex_app_rating_v1_since."

        // Stored raw; readers pass the value through normalizeConnectionMode.
        val CONNECTION_MODE = stringPreferencesKey("connection_mode")
        val LANGUAGE = stringPreferencesKey("language")
        val TEXT_SCALE = stringPreferencesKey("quanemex_text_scale")
        // Legacy place for the device id; currentDeviceId migrates it into the no-backup file and
        // then removes it.
        val DEVICE_ID = stringPreferencesKey("device_id")
        // Set to true once the legacy DEVICE_ID key has been removed, so migration work is skipped
        // on later reads.
        val DEVICE_ID_NO_BACKUP = booleanPreferencesKey("device_id_no_backup_v1")
        val ONBOARDING_DONE = booleanPreferencesKey("onboarding_done")
        /** Raw agent selection left pending by onboarding. */
        val ONBOARDING_PENDING_AGENT = stringPreferencesKey("quanemex_onboarding_pending_agent")
        // Written only through the applyOnboardingPostLoginPending edit body in
        // setOnboardingPostLoginPending.
        val ONBOARDING_POST_LOGIN_PENDING = booleanPreferencesKey("quanemex_onboarding_post_login_pending")
        /** Whether the user opted into marketing notifications. */
        val MARKETING_NOTIFICATIONS = booleanPreferencesKey("quanemex_marketing_notifications")
        val LIVE_VOICE_GUIDE_DONE = booleanPreferencesKey("live_voice_guide_done")
        // Removed by markLiveVoiceGuideSeen when LIVE_VOICE_GUIDE_DONE is set.
        val LIVE_VOICE_GUIDE_INTRODUCED = booleanPreferencesKey("live_voice_guide_introduced")
        val DEVELOPER_MODE = booleanPreferencesKey("developer_mode")
        val HAS_HARDWARE = booleanPreferencesKey("has_hardware")
        val ACTIVE_DEVICE_ID = stringPreferencesKey("active_device_id")
        val INPUT_MODE = stringPreferencesKey("input_mode")

        /**
         * Maps the retired "feishu" mode and a missing value to "cloud";
         * any other value is returned unchanged.
         */
        fun normalizeConnectionMode(mode: String?): String = when (mode) {
            "feishu" -> "cloud"
            // An empty string, which setConnectionMode(null) stores, is not null and passes
            // through unchanged rather than becoming "cloud".
            null -> "cloud"
            else -> mode
        }

        /** A remote "off" that the Mac has not confirmed yet (confirmed == false) keeps protection on. */
        fun effectiveE2EPolicyEnabled(enabled: Boolean, confirmed: Boolean?): Boolean = enabled || confirmed == false

        /** Edit body of a remote policy write: stores [enabled] unless a newer revision is stored, noting a change from [previous]. */
        internal fun applyRemoteE2EPolicyLambda22(
            manager: PreferencesManager, uid: String, revision: Int, enabled: Boolean, previous: Boolean?,
            changed: Ref.BooleanRef, prefs: MutablePreferences,
        ): Any? {
            // A missing revision counts as 0 and ties pass: stored 3, incoming 3 rewrites;
            // incoming 2 returns early and leaves changed untouched.
            if (revision < (prefs[manager.e2eRevisionKey(uid)] ?: 0)) return null
            prefs[manager.e2eRevisionKey(uid)] = revision
            prefs[manager.e2ePrefKey(uid)] = enabled
            prefs[E2E_ENABLED] = enabled
            // Compares with the caller's previous value, not with the value that was stored before
            // this edit.
            changed.element = previous != enabled
            return null
        }
        val NOTIFICATIONS_ENABLED = booleanPreferencesKey("notifications_enabled")
        /** Whether the notification permission prompt has been requested. */
        val NOTIFICATION_PROMPTED = booleanPreferencesKey("notification_prompted")
        /** Cached FCM registration token. */
        val FCM_TOKEN = stringPreferencesKey("fcm_token")
        /** Last written E2E setting, kept alongside the per-account policy key. */
        val E2E_ENABLED = booleanPreferencesKey("e2e_enabled")

        val SELECTED_RELAY_SUBDOMAIN = stringPreferencesKey("selected_relay_subdomain")

        // Together with CREDS_INSTANCE_TYPE and CREDS_SUBDOMAIN this holds the non-secret
        // connection fields; CREDS_TOKEN is only the legacy plain location of the token.
        val CREDS_WS_URL = stringPreferencesKey("creds_ws_url")
        val CREDS_TOKEN = stringPreferencesKey("creds_token")
        // Same key name as CREDS_TOKEN, but it is used in the encrypted preferences file, not in
        // DataStore.
        private const val SECURE_CREDS_TOKEN = "creds_token"
        val CREDS_INSTANCE_TYPE = stringPreferencesKey("creds_instance_type")
        val CREDS_SUBDOMAIN = stringPreferencesKey("creds_subdomain")

        /**
         * Per-harness last-session-id.
         */
        val CC_LAST_SESSION = stringPreferencesKey("quanemex_cc_last_session")
        val CODEX_LAST_SESSION = stringPreferencesKey("quanemex_codex_last_session")
        val CURSOR_LAST_SESSION = stringPreferencesKey("quanemex_cursor_last_session")
        val GROK_LAST_SESSION = stringPreferencesKey("quanemex_grok_last_session")
        /** Most recently active Control-the-Computer session. */
        val COMPUTER_LAST_SESSION = stringPreferencesKey("quanemex_computer_last_session")
        /** Last used Control-the-Computer harness id. */
        val COMPUTER_LAST_HARNESS = stringPreferencesKey("quanemex_last_harness")
        /** Sticky flag: the computer has been synced at least once on this device. */
        val COMPUTER_EVER_SYNCED = booleanPreferencesKey("quanemex_computer_ever_synced")
        val FASTCLAW_LAST_SESSION = stringPreferencesKey("quanemex_fastclaw_last_session")

        /** Sticky flag: a Cursor session has been bound on this device. */
        val CURSOR_EVER_BOUND = booleanPreferencesKey("quanemex_cursor_ever_bound")
        /** The Cursor model chosen for new sessions. */
        val CURSOR_MODEL = stringPreferencesKey("quanemex_new_session_cursor_model")
        /** Cached Cursor model catalog JSON. */
        val CURSOR_MODELS_CACHE = stringPreferencesKey("quanemex_cursor_official_models")
        val GROK_EVER_BOUND = booleanPreferencesKey("quanemex_grok_ever_bound")
        /** The user's chosen agent display mode. */
        val AGENT_DISPLAY_MODE = stringPreferencesKey("quanemex_agent_display_mode")
        /** The user's activated mode ids, stored comma-joined. */
        val ACTIVATED_MODES = stringPreferencesKey("quanemex_activated_modes")
    }

    // ---- Basic preferences ----

    val connectionMode: Flow<String> = context.dataStore.data.map { normalizeConnectionMode(it[CONNECTION_MODE]) }

    // Kotlin initializes properties and init blocks in textual order, so this scope has to be
    // declared before the StateFlows and the init block that use it; SupervisorJob keeps one
    // failed child from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Process-lifetime StateFlow of the normalized connection mode. */
    val connectionModeState: StateFlow<String> = connectionMode.stateIn(
        scope, SharingStarted.Eagerly,
        // Synchronous DataStore read — blocks the calling thread until the persisted
        // value is returned, so the initial value is already normalized.
        initialValue = runBlocking { normalizeConnectionMode(context.dataStore.data.first()[CONNECTION_MODE]) }
    )

    init {
        // One-shot: wipe any persisted "feishu" mode so it never lingers in storage.
        // Runs on the app-lifetime scope; fire-and-forget is fine since the flow map
        // already normalises it in memory.
        scope.launch {
            // Only the exact retired raw value is rewritten; other values, including an empty
            // string, are left as stored.
            if (context.dataStore.data.first()[CONNECTION_MODE] == "feishu") {
                context.dataStore.edit { it[CONNECTION_MODE] = "cloud" }
            }
        }
    }

    /** Eagerly shared preferences snapshot for synchronous policy reads. */
    private val e2ePolicySnapshot: StateFlow<Preferences> = context.dataStore.data.stateIn(
        scope, SharingStarted.Eagerly, emptyPreferences(),
    )

    // Holds the account whose policy write requires protection while that write is pending; it is
    // compared by equality with the current account.
    private val forcedProtection =
        MutableStateFlow<SubscriptionAccount?>(null)

    // Trace: account with userId "u1", e2e_pref_u1=false and no forced account gives false; a null
    // userId or a missing key gives true; a forced match gives true whatever is stored. The
    // snapshot starts as emptyPreferences, so before the first DataStore read every account reads
    // as protected.
    val e2eEnabled: Flow<Boolean> = combine(
        accounts.state,
        e2ePolicySnapshot,
        forcedProtection,
    ) { account, preferences, forced ->
        val forcedAccount = account.account == forced
        // Elvis binds tighter than ||, so this is forcedAccount || (stored value ?: true).
        forcedAccount || account.account.userId?.let { preferences[e2ePrefKey(it)] } ?: true
    }

    // Starts at true, so a reader that comes before the first combined emission sees protection
    // on.
    val e2eEnabledState: StateFlow<Boolean> =
        e2eEnabled.stateIn(scope, SharingStarted.Eagerly, true)

    val language: Flow<String?> = context.dataStore.data.map { it[LANGUAGE] }

    /** Global text-size scale level. */
    val textScale: Flow<String?> = context.dataStore.data.map { it[TEXT_SCALE] }

    // The file sits in noBackupFilesDir, which Android excludes from automatic backup, so a
    // restored install does not carry over this device id.
    private val loginDeviceIdentity = LoginDeviceIdentityStore(
        File(context.noBackupFilesDir, "login-device-id"),
    )

    // Shared by currentDeviceId and setDeviceId, so a migration and an explicit write never
    // interleave on the file or on the legacy keys.
    private val deviceIdLock = Mutex()

    private suspend fun currentDeviceId(): String? = deviceIdLock.withLock {
        // A value already in the file wins and DataStore is not read at all.
        loginDeviceIdentity.read()?.let { return@withLock it }
        val prefs = context.dataStore.data.first()
        // Whether the legacy value may be adopted is decided by adoptableLegacyId from that value
        // and the no-backup marker.
        val adopted = LoginDeviceIdentityStore.adoptableLegacyId(
            prefs[DEVICE_ID],
            prefs[DEVICE_ID_NO_BACKUP] == true,
        )
        // The adopted id goes to the file before the legacy key is removed, so the id is never
        // held in neither place.
        if (adopted != null) {
            try {
                loginDeviceIdentity.write(adopted)
            } catch (error: IOException) {
                Log.w("PreferencesManager", "login device id migration deferred: ${error.message}")
                // Returns without touching DataStore, so the legacy key stays and the next call
                // retries the migration.
                return@withLock adopted
            }
        }
        // Runs also when nothing was adopted: it removes any leftover legacy id and sets the
        // marker, and the edit is skipped once both are already in that state.
        if (prefs[DEVICE_ID] != null || prefs[DEVICE_ID_NO_BACKUP] != true) {
            context.dataStore.edit {
                it.remove(DEVICE_ID)
                it[DEVICE_ID_NO_BACKUP] = true
            }
        }
        // May be null when there is neither a file value nor an adoptable legacy id.
        adopted
    }

    // Cold flow: each collection runs currentDeviceId once and emits one value, so a later
    // setDeviceId is not seen by a running collector.
    val deviceId: Flow<String?> = flow { emit(currentDeviceId()) }

    // These flows emit null for a key that was never written and re-emit on every DataStore
    // change.
    val onboardingDone: Flow<Boolean?> = context.dataStore.data.map { it[ONBOARDING_DONE] }
    val onboardingPostLoginPending: Flow<Boolean?> =
        context.dataStore.data.map { it[ONBOARDING_POST_LOGIN_PENDING] }
    val liveVoiceGuideDone: Flow<Boolean?> = context.dataStore.data.map { it[LIVE_VOICE_GUIDE_DONE] }
    val developerMode: Flow<Boolean?> = context.dataStore.data.map { it[DEVELOPER_MODE] }
    val notificationsEnabled: Flow<Boolean?> = context.dataStore.data.map { it[NOTIFICATIONS_ENABLED] }
    val notificationPrompted: Flow<Boolean?> = context.dataStore.data.map { it[NOTIFICATION_PROMPTED] }
    val fcmToken: Flow<String?> = context.dataStore.data.map { it[FCM_TOKEN] }

    // Lazy, so the master key and the encrypted file are only set up on first credential access;
    // MasterKey keeps its key in the Android Keystore, and the preference names are encrypted with
    // AES-SIV and the values with AES-GCM.
    private val securePrefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "quanemex_prefs_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** Whether protection for the current account is forced or enabled by its stored policy. */
    val e2eProtectionRequired: Boolean
        get() = accounts.state.value.account.let { account ->
            forcedProtection.value == account ||
                account.userId?.let { e2ePolicySnapshot.value[e2ePrefKey(it)] } ?: true
        }

    // Emits an empty string after setSelectedRelaySubdomain(null), because that setter stores ""
    // rather than removing the key.
    val selectedRelaySubdomain: Flow<String?> = context.dataStore.data.map { it[SELECTED_RELAY_SUBDOMAIN] }

    // ---- E2E policy ----

    suspend fun setE2eEnabled(enabled: Boolean) {
        // The owner is captured before the call, so the write targets that account even if the
        // current account changes meanwhile.
        val account = policyOwner.capture()
        // A captured account with a null userId makes setE2eEnabledForAccount throw
        // IllegalArgumentException.
        setE2eEnabledForAccount(enabled, account.userId, account)
    }

    // For uid "u1" this is "e2e_pref_u1"; the revision key below gives "e2e_policy_revision_u1".
    internal fun e2ePrefKey(uid: String) = booleanPreferencesKey("e2e_pref_$uid")

    internal fun e2eRevisionKey(uid: String) = intPreferencesKey("e2e_policy_revision_$uid")

    /** Serialized policy write for [owner]: optionally forces protection while the write is
     *  in flight, then waits until the shared snapshot reflects the update. */
    private suspend fun editAccountPolicy(
        owner: SubscriptionAccount,
        uid: String,
        requireProtection: Boolean = false,
        transform: (MutablePreferences) -> Unit,
    ) {
        // Order: verify owner and uid, optionally force protection, edit, check owner, wait for
        // the snapshot, then release the forced value.
        policyWrites.withLock {
            policyOwner.commit(owner) {
                // Throws IllegalStateException("e2e_account_mismatch") before anything is written
                // when the uid does not belong to the owner.
                check(owner.userId == uid) { "e2e_account_mismatch" }
                if (requireProtection) forcedProtection.value = owner
            }
            // edit returns the preferences as written, which the wait below compares against.
            val updated = context.dataStore.edit { prefs ->
                policyOwner.commit(owner) { transform(prefs) }
            }
            policyOwner.check(owner)
            // withTimeout is in milliseconds, so this waits up to 5 seconds; it makes synchronous
            // readers such as e2eProtectionRequired see the new values once this call returns, and
            // throws TimeoutCancellationException otherwise.
            withTimeout(5000L) {
                // Both the policy key and the revision key must match, so an unchanged policy with
                // a new revision still waits for that revision.
                e2ePolicySnapshot.first {
                    it[e2ePrefKey(uid)] == updated[e2ePrefKey(uid)] &&
                        it[e2eRevisionKey(uid)] == updated[e2eRevisionKey(uid)]
                }
            }
            // Reached only when the earlier steps complete; an exception from them leaves the
            // forced value in place. It is cleared only if it still names this owner.
            policyOwner.commit(owner) {
                if (forcedProtection.value == owner) forcedProtection.value = null
            }
        }
    }

    // Protection is forced from the first step, so the account reads as protected before the
    // stored true arrives.
    suspend fun enrollNewAccountE2E(uid: String, owner: SubscriptionAccount = policyOwner.capture()) {
        editAccountPolicy(owner, uid, requireProtection = true) {
            it[e2ePrefKey(uid)] = true
            it[E2E_ENABLED] = true
        }
    }

    // Writes back the stored value, or true when none is stored: stored false stays false and a
    // missing value becomes true, and E2E_ENABLED is set to match.
    suspend fun applyAccountE2E(uid: String, owner: SubscriptionAccount = policyOwner.capture()) {
        editAccountPolicy(owner, uid) { values ->
            val enabled = values[e2ePrefKey(uid)] ?: true
            values[e2ePrefKey(uid)] = enabled
            values[E2E_ENABLED] = enabled
        }
    }

    // The owner default is evaluated at call time through policyOwner.capture().
    suspend fun setE2eEnabledForAccount(
        enabled: Boolean,
        uid: String?,
        owner: SubscriptionAccount = policyOwner.capture(),
    ) {
        requireNotNull(uid)
        // requireProtection follows enabled: turning protection on forces it while the write is
        // pending, and turning it off waits for the stored value.
        editAccountPolicy(owner, uid, requireProtection = enabled) {
            it[e2ePrefKey(uid)] = enabled
            it[E2E_ENABLED] = enabled
        }
    }

    /** Applies a remote policy unless a newer revision is already stored; returns whether it was applied. */
    suspend fun applyRemoteE2EPolicy(
        uid: String,
        enabled: Boolean,
        revision: Int,
        confirmed: Boolean?,
        owner: SubscriptionAccount = policyOwner.capture(),
    ): Boolean {
        // Set inside the edit body; it stays false when a newer revision is already stored.
        var applied = false
        editAccountPolicy(owner, uid) { values ->
            if (revision >= (values[e2eRevisionKey(uid)] ?: 0)) {
                // Example: enabled=false with confirmed=false stores true; with confirmed=null or
                // true it stores false; enabled=true always stores true.
                val effective = effectiveE2EPolicyEnabled(enabled, confirmed)
                values[e2eRevisionKey(uid)] = revision
                values[e2ePrefKey(uid)] = effective
                values[E2E_ENABLED] = effective
                applied = true
            }
        }
        return applied
    }

    // ---- Session keys ----

    suspend fun getCcLastSession(): String? = context.dataStore.data.first()[CC_LAST_SESSION]
    // These getters return "" once a setter has stored null, so callers should treat blank as no
    // session.
    suspend fun getCodexLastSession(): String? = context.dataStore.data.first()[CODEX_LAST_SESSION]
    suspend fun getCursorLastSession(): String? = context.dataStore.data.first()[CURSOR_LAST_SESSION]
    suspend fun getGrokLastSession(): String? = context.dataStore.data.first()[GROK_LAST_SESSION]
    suspend fun getFastclawLastSession(): String? = context.dataStore.data.first()[FASTCLAW_LAST_SESSION]
    suspend fun setFastclawLastSession(key: String?) {
        // Null is stored as an empty string; the key is not removed.
        context.dataStore.edit { it[FASTCLAW_LAST_SESSION] = key ?: "" }
    }

    /** Only canonical session UUIDs (or null) are persisted; any other key is skipped. */
    suspend fun setCcLastSession(key: String?) {
        // Non-canonical keys are dropped silently and the stored value is kept; only this setter
        // and setCodexLastSession check the format.
        if (key != null && !isCanonicalSessionUuid(key)) return
        context.dataStore.edit { it[CC_LAST_SESSION] = key ?: "" }
    }
    suspend fun setCodexLastSession(key: String?) {
        if (key != null && !isCanonicalSessionUuid(key)) return
        context.dataStore.edit { it[CODEX_LAST_SESSION] = key ?: "" }
    }
    suspend fun setCursorLastSession(key: String?) {
        context.dataStore.edit { it[CURSOR_LAST_SESSION] = key ?: "" }
    }
    suspend fun setGrokLastSession(key: String?) {
        context.dataStore.edit { it[GROK_LAST_SESSION] = key ?: "" }
    }

    /** Control-Computer control-target id, keyed per account. */
    suspend fun getComputerTarget(account: String?): String? =
        context.dataStore.data.first()[stringPreferencesKey("quanemex.computer.target.$account")]

    // The account is interpolated as text, so a null account uses the key
    // "quanemex.computer.target.null".
    suspend fun setComputerTarget(account: String?, id: String?) {
        context.dataStore.edit { it[stringPreferencesKey("quanemex.computer.target.$account")] = id ?: "" }
    }

    /** Control-Computer last-used navigation agent, keyed per account and per target. */
    suspend fun getComputerNavigation(account: String?, computer: String?): String? =
        context.dataStore.data.first()[stringPreferencesKey("quanemex.computer.navigation.$account.$computer")]

    // Account "a" and computer "c" give "quanemex.computer.navigation.a.c"; either null part
    // becomes the text "null".
    suspend fun setComputerNavigation(account: String?, computer: String?, value: String?) {
        context.dataStore.edit { it[stringPreferencesKey("quanemex.computer.navigation.$account.$computer")] = value ?: "" }
    }

    // ---- Control-the-Computer Default-session continuity ----

    suspend fun getComputerLastSession(): String? = context.dataStore.data.first()[COMPUTER_LAST_SESSION]
    suspend fun setComputerLastSession(key: String?) {
        context.dataStore.edit { it[COMPUTER_LAST_SESSION] = key ?: "" }
    }

    // last used Control-the-Computer harness
    suspend fun getComputerLastHarness(): String? = context.dataStore.data.first()[COMPUTER_LAST_HARNESS]
    suspend fun setComputerLastHarness(value: String?) {
        context.dataStore.edit { it[COMPUTER_LAST_HARNESS] = value ?: "" }
    }
    // A missing key reads as false.
    suspend fun getComputerEverSynced(): Boolean =
        context.dataStore.data.first()[COMPUTER_EVER_SYNCED] == true
    suspend fun setComputerEverSynced(synced: Boolean) {
        context.dataStore.edit { it[COMPUTER_EVER_SYNCED] = synced }
    }
    // True when the flag is set or a nonblank last session is stored; a session cleared to "" does
    // not count.
    suspend fun getGrokEverBound(): Boolean =
        context.dataStore.data.first()[GROK_EVER_BOUND] == true ||
        !getGrokLastSession().isNullOrBlank()
    suspend fun setGrokEverBound(bound: Boolean) {
        context.dataStore.edit { it[GROK_EVER_BOUND] = bound }
    }

    // Same rule as getGrokEverBound, using the cursor flag and the cursor last session.
    suspend fun getCursorEverBound(): Boolean =
        context.dataStore.data.first()[CURSOR_EVER_BOUND] == true ||
            !getCursorLastSession().isNullOrBlank()

    suspend fun setCursorEverBound(bound: Boolean) {
        context.dataStore.edit { it[CURSOR_EVER_BOUND] = bound }
    }

    /** The Cursor model for new sessions. */
    suspend fun getCursorModel(): String? = context.dataStore.data.first()[CURSOR_MODEL]
    suspend fun setCursorModel(id: String?) {
        context.dataStore.edit { it[CURSOR_MODEL] = id ?: "" }
    }

    /** The cached Cursor model catalog JSON. */
    suspend fun getCursorModelsCache(): String? = context.dataStore.data.first()[CURSOR_MODELS_CACHE]
    suspend fun setCursorModelsCache(json: String?) {
        context.dataStore.edit { it[CURSOR_MODELS_CACHE] = json ?: "" }
    }

    /** The user's agent display mode. */
    suspend fun getAgentDisplayMode(): String? = context.dataStore.data.first()[AGENT_DISPLAY_MODE]
    suspend fun setAgentDisplayMode(mode: String?) {
        context.dataStore.edit { it[AGENT_DISPLAY_MODE] = mode ?: "" }
    }

    /** The user's activated-mode set. Reads/writes the comma-joined store. */
    suspend fun getActivatedModes(): Set<String> =
        context.dataStore.data.first()[ACTIVATED_MODES]
            ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()
            ?: emptySet()
    // Joined with commas and read back by splitting, trimming and dropping empties, e.g. "a, b,,c"
    // reads as {a, b, c}; an empty set stores "" and reads back as an empty set.
    suspend fun setActivatedModes(modes: Set<String>) {
        context.dataStore.edit { it[ACTIVATED_MODES] = modes.joinToString(",") }
    }

    // ---- Basic preferences writers ----

    suspend fun setConnectionMode(mode: String?) {
        // Null is stored as ""; readers then get "" because normalizeConnectionMode maps only null
        // to "cloud".
        context.dataStore.edit { it[CONNECTION_MODE] = mode ?: "" }
    }
    suspend fun setLanguage(lang: String?) { context.dataStore.edit { it[LANGUAGE] = lang ?: "" } }
    /** Set the global text-size scale level. */
    suspend fun setTextScale(level: String?) { context.dataStore.edit { it[TEXT_SCALE] = level ?: "" } }
    // Writes the file first; if that throws, DataStore is untouched, otherwise the legacy key is
    // removed and the marker set so currentDeviceId never adopts an old id over this one.
    suspend fun setDeviceId(id: String) {
        deviceIdLock.withLock {
            loginDeviceIdentity.write(id)
            context.dataStore.edit {
                it.remove(DEVICE_ID)
                it[DEVICE_ID_NO_BACKUP] = true
            }
        }
    }
    suspend fun setOnboardingDone(done: Boolean) { context.dataStore.edit { it[ONBOARDING_DONE] = done } }
    suspend fun setOnboardingPostLoginPending(pending: Boolean) {
        // The change itself is made by applyOnboardingPostLoginPending inside the DataStore edit.
        context.dataStore.edit { it.applyOnboardingPostLoginPending(pending) }
    }
    suspend fun setMarketingNotifications(optIn: Boolean) {
        context.dataStore.edit { it[MARKETING_NOTIFICATIONS] = optIn }
    }
    suspend fun setOnboardingPendingAgent(raw: String?) {
        // The raw value is handed to applyOnboardingPendingAgent, which runs as the edit body.
        context.dataStore.edit { it.applyOnboardingPendingAgent(raw) }
    }
    suspend fun getOnboardingPendingAgent(): String? =
        context.dataStore.data.first()[ONBOARDING_PENDING_AGENT]

    suspend fun bootstrapLiveVoiceGuide() {
        // bootstrapLiveVoiceGuideState runs as the edit body, so its reads and writes are one
        // atomic update.
        context.dataStore.edit { bootstrapLiveVoiceGuideState(it) }
    }

    suspend fun markLiveVoiceGuideSeen() {
        context.dataStore.edit {
            it[LIVE_VOICE_GUIDE_DONE] = true
            it.remove(LIVE_VOICE_GUIDE_INTRODUCED)
        }
    }
    suspend fun setDeveloperMode(enabled: Boolean) { context.dataStore.edit { it[DEVELOPER_MODE] = enabled } }
    suspend fun setNotificationsEnabled(enabled: Boolean) {
        context.dataStore.edit { it[NOTIFICATIONS_ENABLED] = enabled }
    }
    suspend fun setNotificationPrompted(prompted: Boolean) {
        context.dataStore.edit { it[NOTIFICATION_PROMPTED] = prompted }
    }
    suspend fun setFcmToken(token: String?) {
        context.dataStore.edit { it[FCM_TOKEN] = token ?: "" }
    }
    suspend fun setSelectedRelaySubdomain(subdomain: String?) {
        context.dataStore.edit { it[SELECTED_RELAY_SUBDOMAIN] = subdomain ?: "" }
    }
    // Takes one snapshot from the flow, giving null when never written and "" after a null write.
    suspend fun getSelectedRelaySubdomain(): String? = selectedRelaySubdomain.first()

    // ---- Credentials ----

    suspend fun saveCredentials(credentials: ConnectionCredentials) {
        // apply() writes the token to disk asynchronously, and the other fields follow in a
        // separate DataStore edit, so the two stores are updated one after the other.
        securePrefs.edit().putString(SECURE_CREDS_TOKEN, credentials.token).apply()
        context.dataStore.edit {
            it[CREDS_WS_URL] = credentials.wsUrl
            it[CREDS_INSTANCE_TYPE] = credentials.instanceType
            it[CREDS_SUBDOMAIN] = credentials.subdomain
        }
    }

    // Returns null only when no WebSocket URL is stored; a missing token or field becomes an empty
    // string.
    suspend fun getCredentials(): ConnectionCredentials? {
        val prefs = context.dataStore.data.first()
        val wsUrl = prefs[CREDS_WS_URL] ?: return null
        var token = securePrefs.getString(SECURE_CREDS_TOKEN, null)
        val legacyToken = prefs[CREDS_TOKEN]
        // Move a token still kept in plain DataStore into the encrypted store.
        if (token == null && legacyToken != null) {
            // The encrypted copy is committed to disk before the plain DataStore copy is removed.
            if (securePrefs.edit().putString(SECURE_CREDS_TOKEN, legacyToken).commit()) {
                // commit() writes synchronously and reports success; the plain copy is removed
                // only after that, so a failed commit leaves it for the next call to retry.
                context.dataStore.edit { it.remove(CREDS_TOKEN) }
            }
            // The legacy token is returned even when the commit failed.
            token = legacyToken
        }
        return ConnectionCredentials(
            wsUrl = wsUrl,
            token = token ?: "",
            instanceType = prefs[CREDS_INSTANCE_TYPE] ?: "",
            subdomain = prefs[CREDS_SUBDOMAIN] ?: ""
        )
    }

    suspend fun clear(keepDeviceState: Boolean = false) {
        // Wipes every DataStore key, including per-account E2E policy, revisions and rating state;
        // with keepDeviceState the onboarding flag, device ids, E2E choices and rating state stay
        // (clearPreferences). The login-device-id file is left as it is.
        context.dataStore.edit { if (keepDeviceState) clearPreferences(it) else it.clear() }
        // The token is removed from the encrypted file in both modes, including with
        // keepDeviceState.
        securePrefs.edit().remove(SECURE_CREDS_TOKEN).apply()
    }

    /** Per-account stored app-rating state, keyed by user id. */
    suspend fun ratingStored(userId: String?): String? {
        // A null or blank user id returns null without reading DataStore; ratingPendingSince and
        // setRating follow the same rule.
        if (userId.isNullOrBlank()) return null
        return context.dataStore.data.first()[stringPreferencesKey(RATING_PREFIX + userId)]
    }

    /** Per-account rating pending-since stamp, stored under a separate key. */
    suspend fun ratingPendingSince(userId: String?): Long? {
        if (userId.isNullOrBlank()) return null
        return context.dataStore.data.first()[longPreferencesKey(RATING_SINCE_PREFIX + userId)]
    }

    /** Whether this install has ever bound an agent session or uses a "myopenclaw"/"myhermes"
     *  connection. Not account-scoped, since these preferences are global. */
    suspend fun ratingUsedBefore(): Boolean {
        val prefs = context.dataStore.data.first()
        // Flags are checked first; then the four harness last-session keys, where blank values do
        // not count.
        if (prefs[GROK_EVER_BOUND] == true || prefs[CURSOR_EVER_BOUND] == true) return true
        val lastSessionKeys = listOf(CC_LAST_SESSION, CODEX_LAST_SESSION, CURSOR_LAST_SESSION, GROK_LAST_SESSION)
        if (lastSessionKeys.any { !prefs[it].isNullOrBlank() }) return true
        // A stored "" stays "" after normalization and so is not in the set.
        return normalizeConnectionMode(prefs[CONNECTION_MODE]) in setOf("myopenclaw", "myhermes")
    }

    /** Persist a user's opaque rating state + (optionally) its pending-since stamp, per account. */
    suspend fun setRating(userId: String?, stored: String?, pendingSince: Long?) {
        // A null or blank user id is a no-op.
        if (userId.isNullOrBlank()) return
        val sKey = stringPreferencesKey(RATING_PREFIX + userId)
        val dKey = longPreferencesKey(RATING_SINCE_PREFIX + userId)
        // Both keys change in one edit, so the state and its stamp are updated together; a null
        // argument removes its key rather than storing a placeholder.
        context.dataStore.edit {
            if (stored != null) it[sKey] = stored else it.remove(sKey)
            if (pendingSince != null) it[dKey] = pendingSince else it.remove(dKey)
        }
    }

}
