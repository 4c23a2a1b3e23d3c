/*
 * Backs the storage settings screen with one StorageState flow. That state combines a per-account
 * quota cached in quotaStore, the local media cache on disk, and the cloud quota and file list
 * fetched through MediaStorageRequest. An init collector rebuilds the state whenever the
 * subscribed account changes and then refreshes, and every cache change re-reads local usage. The
 * request counter is shared by the account collector, refresh and deleteCloud; bumping it makes an
 * in-flight refresh discard its results.
 */
package com.belmevo.app.ui.settings

import dagger.hilt.android.lifecycle.HiltViewModel
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.local.MediaQuotaStore
import com.belmevo.app.data.media.MediaRenewalPolicy
import com.belmevo.app.data.remote.MediaStorageRequest
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class StorageViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val accounts: AccountSubscriptionStore,
    private val cache: MediaCacheRepository,
    private val quotaStore: MediaQuotaStore
) : ViewModel() {
    private val _state = MutableStateFlow(StorageState())
    val state: StateFlow<StorageState> = _state.asStateFlow()
    /**
     * Generation counter: each account switch, refresh and cloud delete increments it, and refresh
     * applies results only while its captured value is still the latest.
     */
    private var request = 0L

    /**
     * True only while the account is selected both in the subscription store and in this state, so
     * results for one account are never written after a switch in either place.
     */
    private fun current(account: SubscriptionAccount) = accounts.state.value.account == account && state.value.account == account

    suspend fun openableUrl(url: String): String {
        val cached = api.cachedFreshMediaUrl(url)
        // If renewal returns null, the cached URL is returned anyway rather than failing.
        return if (MediaRenewalPolicy.needsRenewal(cached)) api.renewMediaUrl(url) ?: cached else cached
    }

    init {
        viewModelScope.launch {
            // collectLatest cancels the previous account's handling when a new one arrives, and
            // distinctUntilChanged keeps repeated emissions of the same account from resetting
            // state.
            accounts.state.map { it.account }.distinctUntilChanged().collectLatest { account ->
                ++request
                val stored = quotaStore.read(account)
                // Replacing the whole state drops the previous account's lists and errors; a
                // stored quota shows at once, with degraded false when nothing is stored.
                _state.value = StorageState(
                    account = account,
                    usedBytes = stored?.used,
                    limitBytes = stored?.limit,
                    degraded = stored?.degraded ?: false
                )
                if (account.userId != null) refresh()
            }
        }
        // Re-reads local usage for whichever account is current when the change arrives.
        viewModelScope.launch { cache.changes.collect { refreshLocal() } }
    }

    fun refresh() {
        val account = state.value.account
        if (account.userId == null) return
        val currentRequest = ++request
        _state.value = state.value.copy(refreshing = true, error = null)
        viewModelScope.launch {
            // Local usage is read first, so it updates even when both network calls fail.
            refreshLocal()
            // Results are dropped once the account changed or a newer request started.
            try {
                val quota = withContext(Dispatchers.IO) { MediaStorageRequest(account, "/api/media/quota", api, false)() }
                if (!current(account) || request != currentRequest) return@launch
                val used = quota.getLong("usedBytes")
                val limit = quota.getLong("limitBytes")
                // A negative used value or a limit of zero or less throws here and falls into the
                // generic catch, so a bad quota such as used 0, limit 0 is neither stored nor
                // shown.
                require(used >= 0 && limit > 0)
                quotaStore.apply(account, MediaQuotaStore.Quota(used, limit, quota.getInt("fileCount"), quota.getBoolean("degraded")))
                _state.value = state.value.copy(usedBytes = used, limitBytes = limit, degraded = quota.getBoolean("degraded"), quotaMissing = false)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope stops instead of being reported as
                // an error.
                throw e
            } catch (e: Exception) {
                // quotaMissing is set only when no quota is known, so a quota loaded from
                // quotaStore keeps showing after a failed fetch.
                if (current(account) && request == currentRequest) _state.value = state.value.copy(quotaMissing = state.value.usedBytes == null)
            }
            try {
                val json = withContext(Dispatchers.IO) { MediaStorageRequest(account, "/api/media/list", api, false)() }
                val files = json.getJSONArray("files")
                // A missing or mistyped field in any entry fails the whole list, and the previous
                // cloud list is kept.
                val items = (0 until files.length()).map {
                    val item = files.getJSONObject(it)
                    CloudMediaItem(item.getString("id"), item.getString("url"), item.getString("filename"), item.getString("mimeType"), item.getLong("sizeBytes"), item.getString("instanceType"), item.getString("expiresAt"))
                }
                if (current(account) && request == currentRequest) _state.value = state.value.copy(cloud = items, cloudLoaded = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (current(account) && request == currentRequest) _state.value = state.value.copy(error = L10n.Storage.cloudUnavailable)
            } finally {
                // If a newer request took over, clearing refreshing is left to that request.
                if (current(account) && request == currentRequest) _state.value = state.value.copy(refreshing = false)
            }
        }
    }

    private suspend fun refreshLocal() {
        val account = state.value.account
        try {
            // Without a ticket nothing is read and the state stays as it is.
            val ticket = cache.ticket(account) ?: return
            val entries = withContext(Dispatchers.IO) { cache.disk.snapshot(ticket) }
            val entryBytes = entries.sumOf { it.size }
            val transcripts = cache.transcriptBytes()
            if (!current(account)) return
            // Example: entries of 100 and 250 bytes plus 50 transcript bytes give localBytes 400.
            _state.value = state.value.copy(local = entries, localBytes = entryBytes + transcripts)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current(account)) _state.value = state.value.copy(error = L10n.Storage.unavailable)
        }
    }

    /**
     * return@localAction leaves only this lambda, so localAction still runs refreshLocal
     * afterwards.
     */
    fun deleteLocal(id: String) = localAction { account ->
        val ticket = cache.ticket(account) ?: return@localAction
        withContext(Dispatchers.IO) { cache.disk.delete(ticket, id) }
        cache.changed()
    }
    fun clearLocal() = localAction { account -> cache.clear(account) }

    /**
     * The account is captured before the coroutine starts, and errors are shown only while that
     * account is still current.
     */
    private fun localAction(action: suspend (SubscriptionAccount) -> Unit) {
        val account = state.value.account
        viewModelScope.launch {
            try {
                action(account)
                refreshLocal()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (current(account)) _state.value = state.value.copy(error = L10n.Storage.unavailable)
            }
        }
    }

    fun deleteCloud(id: String? = null) {
        val account = state.value.account
        // A null id clears all cloud media; calls are ignored while a clear runs or while the same
        // id is already being deleted.
        if (account.userId == null || state.value.clearing || id in state.value.deleting) return
        // Bumping request drops any in-flight refresh, which is why refreshing is reset by hand on
        // the next line.
        ++request
        _state.value = state.value.copy(refreshing = false, error = null, deleting = state.value.deleting + listOfNotNull(id), clearing = id == null)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { MediaStorageRequest(account, if (id == null) "/api/media" else "/api/media/${Uri.encode(id)}", api, delete = true)() }
                if (current(account)) {
                    // The item leaves the list at once, and the refresh that follows reloads the
                    // list under a new request.
                    _state.value = state.value.copy(cloud = if (id == null) emptyList() else state.value.cloud.filterNot { it.id == id })
                    refresh()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (current(account)) _state.value = state.value.copy(error = L10n.Storage.cloudUnavailable)
            } finally {
                // Only the clear-all call resets clearing, so a single-item delete that finishes
                // never ends a running clear.
                if (current(account)) _state.value = state.value.copy(deleting = state.value.deleting - listOfNotNull(id).toSet(), clearing = if (id == null) false else state.value.clearing)
            }
        }
    }
}
