/*
 * Keeps the signed-in user's dictionary in step with a cloud snapshot. Until the stored sync state
 * is marked migrated, pullAndMerge merges server and local words, uploads the result and retries
 * once on a version conflict; after migration it just adopts the server list whenever the version
 * differs. pushLocal uploads local words against the stored version, deferring to pullAndMerge
 * before migration and adopting the server snapshot on conflict. A generation counter, bumped on
 * an account change or logout, plus a user id recheck, makes late network results be dropped; the
 * syncing flag stops overlapping pulls.
 */
package com.belmevo.app.data.local

import android.util.Log
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DictionaryCloudSync @Inject constructor(
    private val store: DictionaryStore,
    private val api: QuanemexCloudAPI,
    private val auth: SupabaseAuth,
) {
    private var account: String? = null
    private var syncing = false
    private var generation = 0L

    suspend fun pullAndMerge() = withContext(Dispatchers.IO) {
        val uid = auth.currentUserId ?: return@withContext
        // Under the lock, a different user than last time bumps the generation, and a pull already
        // running makes this call return at once.
        val gen = synchronized(this@DictionaryCloudSync) {
            if (account != uid) {
                account = uid
                generation += 1
            }
            if (syncing) return@withContext
            syncing = true
            generation
        }
        try {
            val cloud = api.getDictionarySnapshot()
            // The account may have switched or logged out while the snapshot was fetched, so a
            // stale result is discarded here.
            if (gen != generation || auth.currentUserId != uid) return@withContext
            val state = store.syncState(uid)
            // Once migrated, the server list is authoritative: the limit is always refreshed, but
            // local words are replaced only when the version moved.
            if (state.migrated) {
                store.saveSyncState(uid, state.copy(limit = cloud.limit))
                if (cloud.version != state.version) {
                    store.applyRemote(cloud.words, cloud.aliases)
                    store.saveSyncState(uid, state.copy(version = cloud.version, limit = cloud.limit))
                }
                return@withContext
            }
            // Server words come first, so they keep their spelling. Example: limit 3, server [a,
            // b], local [B, c, d] gives [a, b, c].
            val words = merge(cloud.words, store.words.value).take(cloud.limit)
            val aliases = DictionaryAliases.merge(cloud.words, cloud.aliases, store.aliases.value, words)
            val saved = try {
                api.putDictionarySnapshot(words, cloud.version, aliases)
            } catch (conflict: QuanemexCloudAPI.DictionaryConflictException) {
                // Retry once on top of the server's newer snapshot.
                val retryCloud = conflict.server
                // The retry merges the already merged list onto the newer server words; a second
                // conflict falls to the outer catch and is only logged.
                val retryWords = merge(retryCloud.words, words).take(retryCloud.limit)
                val retryAliases = DictionaryAliases.merge(retryCloud.words, retryCloud.aliases, aliases, retryWords)
                api.putDictionarySnapshot(retryWords, retryCloud.version, retryAliases)
            }
            if (gen == generation && auth.currentUserId == uid) {
                store.applyRemote(saved.words, saved.aliases)
                store.saveSyncState(uid, DictionarySyncState(true, saved.version, saved.limit))
            }
        } catch (e: Exception) {
            Log.w(TAG, "dictionary pull failed: ${e.message}")
        } finally {
            // Cleared in finally so a failed pull does not block every later one.
            synchronized(this@DictionaryCloudSync) { syncing = false }
        }
    }

    suspend fun pushLocal() = withContext(Dispatchers.IO) {
        val uid = auth.currentUserId ?: return@withContext
        val state = store.syncState(uid)
        if (!state.migrated) {
            pullAndMerge()
            return@withContext
        }
        val current = DictionarySyncPolicy.pushPayload(store.words.value, store.aliases.value, state.limit)
        // Captured so a logout or account switch during the upload discards its response.
        val gen = generation
        try {
            val saved = api.putDictionarySnapshot(current.words, state.version, current.aliases)
            if (gen != generation || auth.currentUserId != uid) return@withContext
            store.saveSyncState(uid, state.copy(version = saved.version, limit = saved.limit))
            // The server may return different words than were sent; if only the aliases differ,
            // local words stay and the aliases are combined instead.
            if (saved.words != current.words) {
                store.applyRemote(saved.words, saved.aliases)
            } else if (saved.aliases != null && saved.aliases != current.aliases) {
                store.applyRemote(
                    store.words.value,
                    DictionarySyncPolicy.withOverLimitAliases(saved.aliases, store.aliases.value, current.words),
                )
            }
        } catch (conflict: QuanemexCloudAPI.DictionaryConflictException) {
            if (gen != generation || auth.currentUserId != uid) return@withContext
            val cloud = conflict.server
            // On conflict the server snapshot replaces local words and aliases.
            store.applyRemote(cloud.words, cloud.aliases)
            store.saveSyncState(uid, state.copy(version = cloud.version, limit = cloud.limit))
        } catch (e: Exception) {
            Log.w(TAG, "dictionary push failed: ${e.message}")
        }
    }

    fun resetForLogout() {
        // Bumping the generation makes any in-flight pull or push drop its result.
        generation += 1
        account = null
        syncing = false
        store.clearSyncState()
    }

    /**
     * Trims each word, drops blanks and keeps the first occurrence case-insensitively, in
     * server-then-local order.
     */
    private fun merge(server: List<String>, local: List<String>): List<String> {
        val seen = mutableSetOf<String>()
        return (server + local)
            .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
            .filter { seen.add(it.lowercase(Locale.ROOT)) }
    }

    companion object { private const val TAG = "DictionaryCloudSync" }
}
