package com.belmevo.app.ui.settings

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.DictionaryAliases
import com.belmevo.app.data.local.DictionaryCloudSync
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.ui.remote.RemoteDictationQuotaRow
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@HiltViewModel
class DictionarySectionViewModel @Inject constructor(
    private val store: DictionaryStore,
    private val cloudSync: DictionaryCloudSync,
    private val subscriptions: SubscriptionRepository,
    private val api: QuanemexCloudAPI,
) : ViewModel() {
    val words: StateFlow<List<String>> = store.words
    val aliases: StateFlow<Map<String, List<String>>> = store.aliases
    val useWhisperPrompt: StateFlow<Boolean> = store.useWhisperPrompt

    val subscriptionState: StateFlow<AccountSubscriptionState> = subscriptions.state

    // One-shot event carrying the checkout URL to open in the browser;
    // nothing is replayed to late collectors.
    private val _openBillingUrl = MutableSharedFlow<String>()
    val openBillingUrl: SharedFlow<String> = _openBillingUrl.asSharedFlow()

    private val _dictationQuota = MutableStateFlow<RemoteDictationQuotaRow?>(null)
    val dictationQuota: StateFlow<RemoteDictationQuotaRow?> = _dictationQuota.asStateFlow()

    init {
        // Pull remote words into the local store.
        viewModelScope.launch { cloudSync.pullAndMerge() }
        // Load the dictation quota row for the signed-in account; reloaded
        // whenever the account or its entitlement changes.
        viewModelScope.launch {
            subscriptions.state
                .map { it.account to it.isEntitled }
                .distinctUntilChanged()
                .collectLatest {
                    // Entitlement is in the key only to trigger a reload; the request uses the
                    // account alone.
                    val (account, _) = it
                    // Clear first so a quota from the previous account or entitlement is never
                    // shown while the new one loads, or when no user is signed in.
                    _dictationQuota.value = null
                    if (account.userId != null) {
                        _dictationQuota.value = api.dictationQuota(account)
                    }
                }
        }
    }

    /** Per-tier dictionary-word cap: 200 when entitled, 20 on the free
     *  plan, `null` when no tier is known (words are then not added). */
    private fun currentLimit(): Int? = when {
        // Entitlement is checked first, so an entitled account gets 200 even if its plan reads
        // "free".
        subscriptionState.value.isEntitled -> 200
        subscriptionState.value.subscription?.plan == "free" -> 20
        else -> null
    }

    fun add(word: String) {
        // Without a known cap the word is silently not added.
        currentLimit()?.let { store.add(word, it) }
        viewModelScope.launch { cloudSync.pushLocal() }
    }

    /** Bulk-add, then sync once. Returns the store's `(added, skipped)`
     *  counts, or `(0, words.size)` when nothing could be added. */
    fun addMultiple(words: List<String>): Pair<Int, Int> {
        // With no known cap every word counts as skipped, for example 5 words give (0, 5).
        val result = currentLimit()?.let { store.addMultiple(words, it) } ?: (0 to words.size)
        viewModelScope.launch { cloudSync.pushLocal() }
        return result
    }

    fun refreshSubscription() {
        viewModelScope.launch { subscriptions.refresh() }
    }

    fun setUseWhisperPrompt(use: Boolean) {
        store.setUseWhisperPrompt(use)
    }

    fun delete(word: String) {
        store.delete(word)
        viewModelScope.launch { cloudSync.pushLocal() }
    }

    // ─── Aliases ─────────────────────────────
    fun addAlias(word: String, alias: String): DictionaryAliases.Rejection? {
        val rejection = store.addAlias(word, alias)
        // A rejected alias leaves the store unchanged, so there is nothing to push.
        if (rejection == null) {
            viewModelScope.launch { cloudSync.pushLocal() }
        }
        return rejection
    }

    fun removeAlias(word: String, alias: String) {
        store.removeAlias(word, alias)
        viewModelScope.launch { cloudSync.pushLocal() }
    }

    /** Fetch the checkout URL and emit it on [openBillingUrl] so the UI
     *  can open it in the browser. */
    fun upgradeTapped() {
        viewModelScope.launch {
            try {
                val url = subscriptions.checkoutUrl()
                // With no replay and no active collector, the emitted URL is dropped. A failed
                // fetch or a null URL emits nothing.
                if (url != null) _openBillingUrl.emit(url)
            } catch (_: Exception) { /* ignored */ }
        }
    }
}
