/*
 * Runs a problem-feedback form whose state lives in one StateFlow, and every method replaces that
 * state with a changed copy. Each account change resets the form, and for a signed-in user it
 * fetches the server limits without sending a report. Edits toggle tags and modes. submitOrRetry
 * either sends the report or repeats the first fetch, and startAnother clears the form once the
 * cooldown ends. While busy is set, edits and new requests are refused.
 */
package com.belmevo.app.ui.settings

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.problemFeedbackRequest
import com.belmevo.app.data.subscription.AccountSubscriptionStore

import java.util.UUID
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

import org.json.JSONArray
import org.json.JSONObject

@HiltViewModel
class ProblemFeedbackViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val accounts: AccountSubscriptionStore
) : ViewModel() {

    private val mutable = MutableStateFlow(ProblemFeedbackState())
    val state: StateFlow<ProblemFeedbackState> = mutable.asStateFlow()

    init {
        viewModelScope.launch {
            // collectLatest cancels a request still running for the previous account, and
            // distinctUntilChanged stops repeats of the same account from wiping the form.
            accounts.state.map { it.account }.distinctUntilChanged().collectLatest { account ->
                mutable.value = ProblemFeedbackState()
                if (account.userId != null) request(submit = false)
            }
        }
    }

    /**
     * A tag or mode is added if it is absent and removed if it is present, so edit(tag = "crash")
     * on {"crash"} leaves an empty set; every edit also sets a fresh requestId.
     */
    fun edit(message: String? = null, tag: String? = null, mode: String? = null) {
        val current = mutable.value
        if (current.busy) return
        mutable.value = current.copy(
            message = message ?: current.message,
            tags = tag?.let { value ->
                current.tags.toMutableSet().apply { if (!add(value)) remove(value) }
            } ?: current.tags,
            modes = mode?.let { value ->
                current.modes.toMutableSet().apply { if (!add(value)) remove(value) }
            } ?: current.modes,
            requestId = UUID.randomUUID().toString()
        )
    }

    fun startAnother() {
        // The form cannot be reset before nextAllowedAt, a millisecond time that the server
        // supplies.
        if (!mutable.value.busy && mutable.value.nextAllowedAt <= System.currentTimeMillis()) {
            mutable.value = ProblemFeedbackState()
            viewModelScope.launch { request(submit = false) }
        }
    }

    fun submitOrRetry() {
        if (!mutable.value.busy) {
            // Until a load has succeeded, this repeats the fetch instead of submitting.
            viewModelScope.launch { request(submit = mutable.value.loaded) }
        }
    }

    private suspend fun request(submit: Boolean) {
        val account = accounts.state.value.account
        if (account.userId == null) return
        val current = mutable.value
        // && binds tighter than ||, so a submit is dropped when the message is blank and there are
        // no tags, when the message is over 200 code points, or while the cooldown runs.
        if (submit && (current.message.isBlank() && current.tags.isEmpty() ||
                Character.codePointCount(current.message, 0, current.message.length) > 200 ||
                current.nextAllowedAt > System.currentTimeMillis())) return
        mutable.value = current.copy(busy = true, failed = false)
        try {
            val body = if (submit) JSONObject().apply {
                put("requestId", current.requestId)
                put("message", current.message)
                put("tags", JSONArray(current.tags.sorted()))
                put("modes", JSONArray(current.modes.sorted()))
                put("platform", "android")
                put("appVersion", "3.1.10")
            } else null
            val result = withContext(Dispatchers.IO) { api.problemFeedbackRequest(body, account) }
            // A reply for an account that is no longer current is ignored, because the account
            // collector has already reset the form.
            if (accounts.state.value.account != account) return
            val reportId = result.optString("reportId").takeIf { it.isNotBlank() }
            // A successful submit that returns no reportId throws here, and the catch below turns
            // that into failed.
            require(!(submit && result.optBoolean("ok") && reportId == null))
            mutable.value = mutable.value.copy(
                nextAllowedAt = result.getLong("nextAllowedAt"),
                reportId = if (submit && result.optBoolean("ok")) reportId else null,
                busy = false, loaded = true)
            return
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops instead of marking the form
            // failed.
            throw exception
        } catch (exception: Exception) {
            // Any other failure is reported through the failed flag below.
        }
        // A failure that belongs to a replaced account leaves the reset form as it is.
        if (accounts.state.value.account == account) {
            mutable.value = mutable.value.copy(busy = false, failed = true)
        }
    }
}
