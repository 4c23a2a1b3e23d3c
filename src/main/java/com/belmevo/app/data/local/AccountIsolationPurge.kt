package com.belmevo.app.data.local

import android.content.Context

import com.belmevo.app.ble.BleManager
import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.service.NotificationPromptManager
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.CCOutboxStore
import com.belmevo.app.ui.codex.CodexDeliveryMetaStore
import com.belmevo.app.ui.codex.CodexGoalPreferencesCache
import com.belmevo.app.ui.codex.CodexInterruptStore
import com.belmevo.app.ui.components.AgentPresenceConfirmedCache
import com.belmevo.app.ui.components.EngineModelStore
import com.belmevo.app.ui.connectedapps.ConnectedAppsStore
import com.belmevo.app.ui.cursor.CursorReliableDelivery
import com.belmevo.app.ui.cursor.CursorSessionStore
import com.belmevo.app.ui.remote.RemoteHostCoverRepository
import com.belmevo.app.ui.remote.RemoteRoomLink
import com.belmevo.app.ui.settings.SettingsLastKnownCache
import com.belmevo.app.ui.share.ShareHandoffStore
import com.belmevo.app.ui.share.ShareShortcuts
import com.belmevo.app.ui.skills.DeviceSkillPrefs
import com.belmevo.app.voice.VoiceCaptureManager

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.first

/**
 * One teardown point for every account-owned local store, so the next account
 * starts empty.
 */
@Singleton
class AccountIsolationPurge @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: PreferencesManager,
    private val chatMessageDao: ChatMessageDao,
    private val voiceDao: VoiceRecordingDao,
    private val voiceVault: AccountVoiceVault,
    private val cursorSessionStore: CursorSessionStore,
    private val e2eCoordinator: E2EAccountCoordinator,
    private val bleManager: BleManager,
    private val agentDisplayMode: AgentDisplayMode,
    private val dictionaryStore: DictionaryStore,
    private val api: QuanemexCloudAPI,
    private val mediaCache: MediaCacheRepository,
    private val mediaQuota: MediaQuotaStore,
    private val accounts: AccountSubscriptionStore,
    private val notificationPrompts: NotificationPromptManager,
    private val remoteCovers: RemoteHostCoverRepository,
    private val remoteRoom: RemoteRoomLink,
    private val cursorDelivery: CursorReliableDelivery,
    private val voiceCapture: VoiceCaptureManager,
    private val engineModels: EngineModelStore,
    private val connectedApps: ConnectedAppsStore,
    private val shareHandoffs: ShareHandoffStore,
    private val settingsLastKnown: SettingsLastKnownCache
) {

    /**
     * Drop every piece of account-owned local state of the current account.
     *
     * Outgoing account-attributed work — voice captures and cursor deliveries — is
     * **paused** for the duration of the teardown and resumed once it has finished,
     * also when a step throws.
     *
     * @param leaveCloud `false` skips leaving the current login device on the cloud
     * side. Defaults to `true`.
     */
    suspend fun vacate(leaveCloud: Boolean = true) {
        voiceCapture.pauseForAccountReset()
        try {
            // Pausing inside the try means a throw here still resumes voice capture, which is
            // already paused.
            cursorDelivery.pauseForAccountReset()
            vacatePaused(leaveCloud)
        } catch (t: Throwable) {
            // A mid-teardown throwable must not leave the outgoing queues paused:
            // resume both, then surface the error.
            cursorDelivery.resumeAfterAccountReset()
            voiceCapture.resumeAfterAccountReset()
            throw t
        }
        // Resume once the whole purge has settled.
        cursorDelivery.resumeAfterAccountReset()
        voiceCapture.resumeAfterAccountReset()
    }

    private suspend fun vacatePaused(leaveCloud: Boolean) {
        connectedApps.clearForAccountTransition()
        // Disconnect the remote room link before account data is torn down.
        remoteRoom.disconnect()
        // Per-account UI preferences and caches.
        CodexInterruptStore.clear(context)
        CCOutboxStore.wipe(context)
        CodexDeliveryMetaStore.wipe(context)
        CodexGoalPreferencesCache.clear(context)
        AgentPresenceConfirmedCache.wipe(context)
        settingsLastKnown.wipe()
        // Revoke the device's push registration for this account before the
        // credentials are wiped below.
        notificationPrompts.unregisterCurrentAccount()
        // Cloud leave runs while the stored credentials from prefs are still present;
        // prefs.clear() comes later.
        if (leaveCloud) {
            // Any exception from the cloud call, such as a network or server failure, is swallowed
            // so the local purge still completes.
            try {
                api.leaveCurrentLoginDevice()
            } catch (_: Exception) {
                // Best-effort: local teardown continues.
            }
        }
        // Cancel the BLE session before clearing credentials.
        bleManager.onLogout()
        chatMessageDao.deleteAll()
        // Archive every known row's voice and quarantine legacy files before the
        // bulk delete below removes the rows.
        val knownVoice = voiceDao.getAllRecent(Int.MAX_VALUE).first()
        // Archiving and quarantining both use this one snapshot, so they act on the same set of
        // rows.
        voiceVault.archiveKnownRows(knownVoice)
        voiceVault.quarantineLegacy(knownVoice)
        voiceDao.deleteAll()
        cursorSessionStore.clearAll()
        e2eCoordinator.deactivate()
        agentDisplayMode.clearForLogout()
        shareHandoffs.clear()
        ShareShortcuts.removeAll(context)
        api.clearAgentSessionCaches()
        api.clearRenewedMediaUrls()
        remoteCovers.wipe()
        // The active account is read before prefs.clear(), so the media cache of that account is
        // the one cleared.
        val activeMediaAccount = accounts.state.value.account
        mediaCache.clear(activeMediaAccount)
        mediaQuota.clear()
        AgentTranscriptCache.wipe()
        GrokTranscriptCache.wipe()
        dictionaryStore.clear()
        engineModels.resetForLogout()
        DeviceSkillPrefs.clear(context)

        // Preferences are cleared near the end because the push unregister and cloud leave above
        // still run against the current account. What belongs to the phone stays, the onboarding
        // flag too, so a sign-out always lands on the sign-in screen.
        prefs.clear(keepDeviceState = true)

        // deleteRecursively() treats a missing directory as success, and its false result on a
        // partial delete is ignored here, so a leftover file does not stop the purge.
        File(context.filesDir, "fastclaw_skills").deleteRecursively()
        // No-backup E2E transcript media.
        File(context.noBackupFilesDir, "e2e-transcript-media").deleteRecursively()
        // Account-owned staged agent files and outgoing queue.
        File(context.noBackupFilesDir, "agent-file-staging").deleteRecursively()
        File(context.noBackupFilesDir, "quanemex-outbox").deleteRecursively()
        // Leftover shared attachments in the cache dir.
        File(context.cacheDir, "agent-file-share").deleteRecursively()
    }
}
