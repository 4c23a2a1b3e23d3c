/*
 * Keeps per-host cover JPEGs in a cache folder bound to the active subscription account, with
 * reads treating the first 64 bytes of each blob as a version header. Every operation runs on the
 * IO dispatcher under one lock, and most start with ticket, which binds the cache to the account
 * and yields the current generation. A caller gets a generation and cached version from request,
 * then passes that generation back to store, which drops the write if the generation has moved
 * since. Store, remove and wipe advance revision so observers can reload.
 */
package com.belmevo.app.ui.remote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class RemoteHostCoverRepository @Inject constructor(
    @ApplicationContext context: Context,
    private val accounts: AccountSubscriptionStore
) {
    private val folder = File(context.cacheDir, "remote-host-covers")
    private val cache = RemoteHostCoverCache(folder)
    private val lock = Any()
    private var owner: SubscriptionAccount? = null
    /**
     * Bumped on account switch, remove and wipe, so a generation captured by request stays valid
     * for store only while none of these happens.
     */
    private var generation = 0L
    private val mutableRevision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = mutableRevision

    /**
     * Returns null unless the account is the one the subscription store currently reports and it
     * has a userId. Callers already hold lock, and JVM monitors are reentrant, so this nested
     * synchronized does not block.
     */
    private fun ticket(account: SubscriptionAccount): Long? = synchronized(lock) {
        if (accounts.state.value.account != account || account.userId == null) return null
        if (owner != account) {
            val recorded = runCatching { File(folder, "account.txt").readText() }.getOrNull()
            // Keep the cache on disk only when it was recorded for this account
            // and no other account has been active in this process.
            if (recorded != account.userId || owner != null) cache.wipe()
            owner = account
            // Rebinding bumps generation so stores captured under the previous account are
            // rejected.
            generation += 1
            folder.mkdirs()
            File(folder, "account.txt").writeText(account.userId)
        }
        return generation
    }

    suspend fun cachedHome(account: SubscriptionAccount) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            ticket(account)?.let {
                // Skips the 64-byte header and returns the JPEG only if validJpeg accepts it,
                // otherwise null.
                cache.homePreviewJpeg()?.drop(64)?.toByteArray()?.takeIf(::validJpeg)
            }
        }
    }

    suspend fun load(host: RemoteHost, account: SubscriptionAccount, rememberForHome: Boolean = false): ByteArray? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            ticket(account)?.let {
                cache.image(host.id, null)
                    ?.drop(64)
                    ?.toByteArray()
                    ?.takeIf(::validJpeg)
                    ?.also { jpeg ->
                        if (rememberForHome) cache.rememberHomeCover(host.id, null)
                    }
            }
        }
    }

    suspend fun request(host: String, account: SubscriptionAccount): Pair<Long, String>? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            ticket(account)?.let { captured ->
                val blob = cache.image(host, null)
                // Version is empty when there is no blob, the header fails validVersion, or the
                // JPEG after it is invalid, so an unusable entry looks the same as a missing one.
                val version = blob?.take(64)?.toByteArray()?.decodeToString().orEmpty()
                    .takeIf { value ->
                        blob != null && WallpaperReceiver.validVersion(value) &&
                            validJpeg(blob.drop(64).toByteArray())
                    }.orEmpty()
                captured to version
            }
        }
    }

    suspend fun store(host: String, account: SubscriptionAccount, captured: Long, version: String, jpeg: ByteArray, current: () -> Boolean): Unit = withContext(Dispatchers.IO) {
        if (!validJpeg(jpeg)) return@withContext
        synchronized(lock) {
            // Example: request returns generation 3, then remove bumps it to 4, so this store is
            // dropped.
            if (!current() || generation != captured || owner != account || accounts.state.value.account != account) return@synchronized
            // revision advances only when the cache write does not throw.
            runCatching { cache.store(version.encodeToByteArray() + jpeg, host, null) }
                .onSuccess { mutableRevision.value += 1 }
        }
    }

    private fun validJpeg(data: ByteArray): Boolean {
        // Requires 3 to 96000 bytes starting with FF D8 FF, the JPEG start-of-image marker.
        if (data.size !in 3..96000 || data[0] != 0xff.toByte() || data[1] != 0xd8.toByte() || data[2] != 0xff.toByte()) return false
        // The bounds-only decode reads dimensions without allocating pixels. A failed decode
        // leaves them out of range, so the data is rejected.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        if (bounds.outWidth !in 1..1280 || bounds.outHeight !in 1..1280) return false
        // A full decode confirms the data is usable. The bitmap is recycled at once because only
        // success matters.
        return BitmapFactory.decodeByteArray(data, 0, data.size)?.also(Bitmap::recycle) != null
    }

    suspend fun remove(host: String, account: SubscriptionAccount) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            ticket(account) ?: return@withContext
            // Invalidates stores still in flight from earlier requests.
            generation += 1
            cache.remove(host)
            mutableRevision.value += 1
        }
    }

    // Returns the revision as it was before the wipe.
    suspend fun wipe(): Long = withContext(Dispatchers.IO) {
        synchronized(lock) {
            generation += 1
            // Clearing owner makes the next ticket rebind the account and bump generation again.
            owner = null
            cache.wipe()
            val previous = mutableRevision.value
            mutableRevision.value = previous + 1
            previous
        }
    }
}
