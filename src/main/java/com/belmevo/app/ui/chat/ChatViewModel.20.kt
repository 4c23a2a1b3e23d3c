package com.belmevo.app.ui.chat

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.ToolCallInfo
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.UnifiedWSManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val TAG = "ChatViewModel"

@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application

    // MARK: - Agent picker (persona switcher)

    /** Agents exposed to the picker. */
    private val _availableAgents = MutableStateFlow<List<PickerOption>>(emptyList())
    val availableAgents = _availableAgents.asStateFlow()

    private val _currentAgentId = MutableStateFlow("main")
    val currentAgentId = _currentAgentId.asStateFlow()

    /** True while an `agents.create` RPC is in flight. */
    private val _creatingAgent = MutableStateFlow(false)
    val creatingAgent: StateFlow<Boolean> = _creatingAgent.asStateFlow()

    /** Last error from `agents.create`. Cleared on next submit. */
    private val _agentCreationError = MutableStateFlow<String?>(null)
    val agentCreationError: StateFlow<String?> = _agentCreationError.asStateFlow()

    /** Fires with the new agentId once creation and switch are done. */
    private val _agentCreated = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val agentCreated: SharedFlow<String> = _agentCreated.asSharedFlow()

    /** Creates a new agent via `agents.create`, appends it to the picker, and switches into it. */
    fun createAgent(name: String, description: String, memory: String) {
        // Ignores repeat taps while a create call is running. The flag is cleared at the end of
        // the coroutine whether the call succeeded or failed.
        if (_creatingAgent.value) return
        _agentCreationError.value = null
        _creatingAgent.value = true
        // Builds the slug by lowercasing, turning spaces into hyphens, dropping all other
        // non-letter/digit characters, then keeping at most 20 characters. For example, "My
        // Agent!" becomes "my-agent".
        val slug = name.lowercase().replace(" ", "-")
            .filter { it.isLetterOrDigit() || it == '-' }
            .take(20)
        viewModelScope.launch {
            val params = JSONObject().apply {
                put("slug", slug)
                put("displayName", name)
                if (description.isNotEmpty()) put("personality", description)
                if (memory.isNotEmpty()) put("memory", memory)
            }
            wsManager.gatewayRpc("agents.create", params)
                .onSuccess { result ->
                    val agentJson = (result as JSONObject).optJSONObject("agent")
                    // An empty id is handled the same as a missing one and ends in the
                    // unexpected-response error.
                    val agentId = agentJson?.optString("id", "")?.takeIf { it.isNotEmpty() }
                    if (agentJson != null && agentId != null) {
                        val nameJson = agentJson.optJSONObject("identity")?.optString("name", "")
                        // Uses the server's identity name when it is present, and otherwise the
                        // name the user typed.
                        val label = if (!nameJson.isNullOrEmpty()) nameJson else name
                        _availableAgents.value = _availableAgents.value + PickerOption(agentId, label)
                        _agentCreationError.value = null
                        // Switches before emitting, so collectors of agentCreated see the new
                        // agent already selected.
                        switchAgent(agentId)
                        _agentCreated.emit(agentId)
                    } else {
                        _agentCreationError.value = L10n.agentCreateUnexpectedResponse
                    }
                }
                .onFailure { e ->
                    _agentCreationError.value = e.message ?: L10n.agentCreateFailed
                }
            _creatingAgent.value = false
        }
    }

    /** Deletes an agent via `agents.delete` and removes it from the picker. Switches to another agent if deleted agent was current. */
    fun deleteAgent(agentId: String) {
        viewModelScope.launch {
            val params = JSONObject().apply { put("agentId", agentId) }
            wsManager.gatewayRpc("agents.delete", params)
                .onSuccess {
                    _availableAgents.value = _availableAgents.value.filter { it.id != agentId }
                    if (_currentAgentId.value == agentId) {
                        // If the deleted agent was current, picks the first remaining agent, or
                        // "main" when the list is now empty. If the call fails, the picker is left
                        // unchanged.
                        val next = _availableAgents.value.firstOrNull()?.id ?: "main"
                        switchAgent(next)
                    }
                }
        }
    }

    // MARK: - Subscription / entitlement state

    private val subscriptions = SubscriptionRepository(context)

    /** Observed entitlement snapshot. */
    val subscriptionState: StateFlow<AccountSubscriptionState> = subscriptions.state

    private val _openBillingUrl = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /** Fires with the checkout URL to open for an unsubscribed user. */
    val openBillingUrl = _openBillingUrl.asSharedFlow()

    private val _creatingCheckout = MutableStateFlow(false)
    val creatingCheckout = _creatingCheckout.asStateFlow()

    /** Refreshes the subscription state. */
    fun refreshSubscription() {
        viewModelScope.launch { subscriptions.refresh() }
    }

    /**
     * Requests a checkout URL for the subscribe CTA and emits it to be opened.
     */
    fun subscribeTapped() {
        if (_creatingCheckout.value) return
        // Checkout is only requested when the entitlement snapshot allows subscribing.
        if (!subscriptionState.value.canSubscribe) return
        _creatingCheckout.value = true
        viewModelScope.launch {
            try {
                // A null URL emits nothing, and the flag is still reset.
                subscriptions.checkoutUrl()?.let { _openBillingUrl.emit(it) }
            } catch (_: Exception) {
                // Failures are ignored; the checkout flag is reset below.
            }
            _creatingCheckout.value = false
        }
    }

    // MARK: - Date parsing helpers

    /**
     * Parse an ISO 8601 date string to epoch milliseconds.
     * Handles both with-millis and without-millis variants.
     * Falls back to the current time if both fail.
     */
    private fun parseIso8601ToMillis(iso: String): Long {
        if (iso.isBlank()) return System.currentTimeMillis()

        // A 12–14 digit string is taken as epoch milliseconds.
        if (iso.length in 12..14 && iso.all { it.isDigit() }) {
            iso.toLongOrNull()?.let { return it }
        }

        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'"
        )
        for (fmt in formats) {
            try {
                // A new formatter is made for each attempt because SimpleDateFormat is not
                // thread-safe. The millisecond format is tried first, the trailing 'Z' must appear
                // literally, and times are read as UTC.
                val sdf = SimpleDateFormat(fmt, Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                // If parse returns null, the next format is tried.
                return sdf.parse(iso)?.time ?: continue
            } catch (_: Exception) {}
        }
        Log.w(TAG, "Could not parse date: $iso — using current time")
        return System.currentTimeMillis()
    }

    // MARK: - Internal types

    private data class CloudHistoryOverlay(
        val text: String,
        val thinking: String,
        val thinkingActive: Boolean,
        val tools: List<ToolCallInfo>
    )

    companion object {
    }

}
