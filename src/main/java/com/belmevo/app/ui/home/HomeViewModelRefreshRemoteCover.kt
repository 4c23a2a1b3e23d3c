/*
 * Refreshes the remote home cover for an account. Without a user id it clears the host, the image
 * and the cache. Otherwise it shows the cached image, picks a host from the listed hosts and the
 * last used host, and loads a fresh image. After each suspension, a stale generation or a changed
 * account stops any further state writes.
 */
package com.belmevo.app.ui.home

import android.util.Log
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.remote.RemoteHomeCoverPolicy
import java.util.concurrent.CancellationException

internal suspend fun HomeViewModel.refreshRemoteCover(owner: SubscriptionAccount, generation: Long) {
    if (owner.userId == null) {
        _remoteCoverHost.value = null
        _remoteCoverJpeg.value = null
        remoteCoverCache.wipe()
        return
    }
    val cached = remoteCoverCache.cachedHome(owner)
    if (!isCurrentCover(owner, generation)) return
    // The cached image only fills an empty slot, so it never overwrites an image already shown.
    if (_remoteCoverJpeg.value == null) _remoteCoverJpeg.value = cached
    runCatching {
        val hosts = cloudAPI.listRemoteHosts(owner)
        val continuous = RemoteHomeCoverPolicy.preferredHomeCoverHost(hosts, remoteHistory.lastHost())
        if (!isCurrentCover(owner, generation)) return@runCatching
        _remoteCoverHost.value = continuous
        // When there is no preferred host, the cached image stays in place.
        val host = continuous ?: return@runCatching
        val fresh = remoteCoverCache.load(
            host,
            owner,
            true,
        )
        if (isCurrentCover(owner, generation) && fresh != null) {
            _remoteCoverJpeg.value = fresh
        }
    }.onFailure { error ->
        if (error is CancellationException || error !is Exception) throw error
        Log.w("HomeViewModel", "Remote cover refresh unavailable")
    }
}

/**
 * True only when the generation still equals remoteCoverGeneration and the owner is still the
 * active account.
 */
private fun HomeViewModel.isCurrentCover(
    owner: SubscriptionAccount,
    generation: Long,
): Boolean = generation == remoteCoverGeneration &&
    accounts.state.value.account == owner
