/*
 * Keeps an on-disk media file cache bound to the current subscription account and publishes a
 * revision counter that rises whenever cached contents may have changed. A background collector
 * follows account changes and switches the cache's selected account. Callers get a ticket for a
 * given account only after startup cleanup of the staging and legacy directories finishes.
 * Clearing wipes the media cache and both transcript caches while holding the same account lock.
 */
package com.belmevo.app.data.local

import android.content.Context
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Singleton
class MediaCacheRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val accounts: AccountSubscriptionStore,
    auth: SupabaseAuth,
) {
    val disk = MediaFileCache(File(context.noBackupFilesDir, "media-file-cache"))

    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Runs once on the IO scope; if a delete fails, check throws, and every later await in ticket
     * rethrows that error, so no ticket is issued.
     */
    private val stagingReady: Deferred<Unit> = scope.async {
        val staging = File(context.noBackupFilesDir, "agent-file-staging")
        check(!staging.exists() || staging.deleteRecursively()) { "staging_cleanup_failed" }
        // Remove the legacy E2E transcript media cache before use.
        val legacy = File(context.noBackupFilesDir, "e2e-transcript-media")
        check(!legacy.exists() || legacy.deleteRecursively()) { "legacy_cache_cleanup_failed" }
    }

    init {
        scope.launch {
            accounts.state
                .map { it.account }
                .distinctUntilChanged()
                .collect { account ->
                    synchronized(this@MediaCacheRepository.accounts) {
                        // The account emitted by the flow can be stale by the time the lock is
                        // taken, so only the live value selects the cache.
                        if (this@MediaCacheRepository.accounts.state.value.account == account) {
                            disk.selectAccount(account.userId, account.generation)
                            changed()
                        }
                    }
                }
        }
    }

    suspend fun ticket(account: SubscriptionAccount): MediaFileCache.Ticket? = withContext(Dispatchers.IO) {
        stagingReady.await()
        synchronized(accounts) {
            // An account that is no longer current gets null instead of a ticket.
            if (this@MediaCacheRepository.accounts.state.value.account != account) null
            else disk.selectAccount(account.userId, account.generation)
        }
    }

    fun changed() {
        // The lock makes the increment atomic, so concurrent calls each raise the value by one and
        // the StateFlow sees a new value every time.
        synchronized(revision) { revision.value += 1L }
    }

    suspend fun transcriptBytes(): Long = withContext(Dispatchers.IO) {
        // A missing directory holds no regular files, so it adds nothing to the total.
        listOf("agent-transcript-cache", "grok-transcript-cache").sumOf { name ->
            File(context.noBackupFilesDir, name).walkTopDown()
                .filter { it.isFile }
                .sumOf(File::length)
        }
    }

    suspend fun clear(account: SubscriptionAccount) = withContext(Dispatchers.IO) {
        val ticket = ticket(account) ?: return@withContext
        synchronized(accounts) {
            // The account can change between getting the ticket and taking the lock, so it is
            // checked again before anything is wiped.
            if (this@MediaCacheRepository.accounts.state.value.account != account) return@synchronized
            disk.clear(ticket)
            AgentTranscriptCache.configure(context)
            GrokTranscriptCache.configure(context)
            AgentTranscriptCache.wipe()
            GrokTranscriptCache.wipe()
            changed()
        }
    }
}
