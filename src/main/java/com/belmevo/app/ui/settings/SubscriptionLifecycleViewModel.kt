/*
 * Exposes the repository's subscription state to the settings screen and turns the manage and
 * renew actions into one-off billing link events. Each action clears failure, reads the current
 * account, asks the repository for a URL and emits it paired with that account. A null URL emits
 * nothing, and a thrown exception sets failure to true. refresh reloads the subscription and then
 * the usage, in order.
 */
package com.belmevo.app.ui.settings

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SubscriptionLifecycleViewModel @Inject constructor(
    private val repository: SubscriptionRepository,
) : ViewModel() {
    val state: StateFlow<AccountSubscriptionState> = repository.state
    /**
     * With no replay or buffer, a link emitted while nothing is collecting is dropped.
     */
    val urls = MutableSharedFlow<SubscriptionBillingLink>()
    val failure = MutableStateFlow(false)
    fun refresh() {
        viewModelScope.launch { repository.refresh(); repository.refreshUsage() }
    }
    fun manage(source: String) {
        viewModelScope.launch {
            failure.value = false
            val account = state.value.account
            // Coroutine cancellation is rethrown, so it is not reported as a failure.
            try { repository.managementUrl(source)?.let { urls.emit(SubscriptionBillingLink(account, it)) } } catch (c: CancellationException) { throw c } catch (_: Exception) { failure.value = true }
        }
    }
    fun renew() {
        viewModelScope.launch {
            failure.value = false
            val account = state.value.account
            try { repository.checkoutUrl()?.let { urls.emit(SubscriptionBillingLink(account, it)) } } catch (c: CancellationException) { throw c } catch (_: Exception) { failure.value = true }
        }
    }
}
