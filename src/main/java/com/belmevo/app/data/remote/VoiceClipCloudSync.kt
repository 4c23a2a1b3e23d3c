/*
 * Keeps the signed-in account's voice clips mirrored into a per-account vault and uploads the
 * pending ones through the cloud API, exposing the latest problem as a short error code. On each
 * account change, collectLatest cancels the work for the previous account. A child coroutine then
 * copies owned recordings into the vault while a loop uploads pending vault records, verifies the
 * server's echo and acknowledges each one. Every stage re-compares the live account with the
 * snapshot it started for, so work stops after a switch.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.local.AccountVoiceVault
import com.belmevo.app.data.local.VoiceRecordingDao
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Singleton class VoiceClipCloudSync @Inject constructor(private val api: QuanemexCloudAPI, private val voiceDao: VoiceRecordingDao, private val vault: AccountVoiceVault, private val accounts: AccountSubscriptionStore) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Null means no current problem; it is cleared on account change and after each verified
     * upload.
     */
    private val mutableError = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = mutableError.asStateFlow()

    init {
        scope.launch {
            accounts.state.map { it.account }.distinctUntilChanged().collectLatest { snapshot ->
                mutableError.value = null
                // With no userId the error stays cleared and no sync runs.
                val owner = snapshot.userId ?: return@collectLatest
                withContext(AccountRequestOwner(snapshot)) {
                    // Emissions that arrive after the account changed are skipped, and a failed
                    // save reports local_save_failed without ending the collection.
                    launch { voiceDao.getAllRecent(Int.MAX_VALUE).collect { locals -> if (accounts.state.value.account != snapshot) return@collect; locals.filter { vault.owns(owner, it) }.forEach { try { vault.save(owner, it) } catch (e: Exception) { mutableError.value = "local_save_failed" } } } }
                    // Retry uploading pending clips of this account every 15 seconds.
                    while (isActive) {
                    // Failures outside the per-clip handling, such as reading vault records,
                    // report local_save_failed, and the loop retries after the delay.
                    try {
                        for (snapshot_ in vault.records(owner)) {
                            ensureActive()
                            if (accounts.state.value.account != snapshot) break
                            if (!vault.pending(owner, snapshot_)) continue
                            // A missing or empty file is skipped but stays pending, so it is
                            // retried on the next pass.
                            val file = File(snapshot_.audioPath); if (!file.isFile || file.length() == 0L) { mutableError.value = "audio_missing"; continue }
                            try {
                                val response = api.uploadVoiceClip(snapshot_.id, snapshot_.transcript, snapshot_.durationMs, Instant.ofEpochMilli(snapshot_.timestamp).toString(), snapshot_.connectionMode, vault.source(owner, snapshot_.id), vault.surface(owner, snapshot_.id), snapshot_.targetSessionKey, file, snapshot)
                                ensureActive(); if (accounts.state.value.account != snapshot) break
                                // A missing sizeBytes becomes -1, which never matches the positive
                                // length ensured above. Any mismatch throws IllegalStateException,
                                // which is reported below as pending_sync.
                                check(response.optString("id").equals(snapshot_.id, true) && response.optString("url").isNotBlank() && response.optLong("sizeBytes", -1) == file.length() && response.optString("audioSha256") == AccountVoiceVault.digest(file.readBytes())) { "Check failed." }
                                vault.acknowledge(owner, snapshot_)
                                mutableError.value = null
                            } catch (e: CancellationException) {
                                // Rethrown so that cancellation ends the loop instead of being
                                // recorded as an error.
                                throw e
                            } catch (e: Exception) {
                                if (accounts.state.value.account != snapshot) break
                                // HTTP 410 removes the clip from both the vault and voiceDao. Any
                                // other failure leaves the clip pending, with HTTP 507 mapped to
                                // storage_full.
                                if (e.message?.startsWith("HTTP 410:") == true) { vault.remove(owner, snapshot_.id); voiceDao.deleteById(snapshot_.id) }
                                else mutableError.value = if (e.message?.startsWith("HTTP 507:") == true) "storage_full" else "pending_sync"
                            }
                        }
                    } catch (e: CancellationException) { throw e } catch (e: Exception) { mutableError.value = "local_save_failed" }
                    // delay is cancellable, so an account change interrupts the wait.
                    delay(15_000)
                    }
                }
            }
        }
    }
}
