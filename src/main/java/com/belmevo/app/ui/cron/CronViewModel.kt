/*
 * Keeps the cron job list, run history, a loading flag and an error message as state flows for the
 * UI, and drives them through the WebSocket manager. Commands go out through send methods that
 * return false when not connected, and that result becomes an error message. Replies arrive on
 * cronResult and are dispatched by their action field. A job list replaces jobs and then requests
 * all runs, and run results replace runs. Add, remove, toggle and run acknowledgements trigger a
 * fresh list request, so every change ends in a refetch.
 */
package com.belmevo.app.ui.cron

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.websocket.UnifiedWSManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * MVVM: ViewModel — Cron management backed by the unified WebSocket.
 */
@HiltViewModel
class CronViewModel @Inject constructor(
    private val ws: UnifiedWSManager
) : ViewModel() {

    /**
     * Replaced wholesale by each list reply. Delete and setEnabled also edit it locally before the
     * server answers.
     */
    private val _jobs = MutableStateFlow<List<CronJob>>(emptyList())
    val jobs: StateFlow<List<CronJob>> = _jobs.asStateFlow()

    private val _runs = MutableStateFlow<List<CronRunRecord>>(emptyList())
    val runs: StateFlow<List<CronRunRecord>> = _runs.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        // Collects for the ViewModel's lifetime in viewModelScope and stops when it is cleared.
        viewModelScope.launch {
            ws.cronResult.collect { data ->
                when (data.optString("action")) {
                    "list" -> {
                        // A reply without a jobs array clears the list instead of keeping the old
                        // one.
                        val jobArray = data.optJSONArray("jobs").orEmpty()
                        _jobs.value = (0 until jobArray.length()).mapNotNull { jobArray.optJSONObject(it) }.map { CronJob.fromJson(it) }
                        _loading.value = false
                        // Every list reply is followed by a request for all runs, so run history
                        // is refetched with the jobs.
                        refreshRuns()
                    }
                    "runs", "all_runs" -> {
                        val runArray = data.optJSONArray("runs").orEmpty()
                        _runs.value = (0 until runArray.length()).mapNotNull { runArray.optJSONObject(it) }.map { json ->
                            val runAt = json.optLongOrNull("ts") ?: json.optLongOrNull("createdAt") ?: json.optLongOrNull("runAt") ?: 0L
                            CronRunRecord(
                                id = json.optString("id", runAt.toString()),
                                jobId = json.optString("jobId"),
                                jobName = json.optString("jobName").ifBlank { null },
                                timestampMs = runAt,
                                status = json.optString("status", "unknown"),
                                summary = json.optString("summary").ifBlank { null },
                                error = json.optString("error").ifBlank { null },
                                durationMs = json.optLongOrNull("durationMs"),
                                deliveryStatus = json.optString("deliveryStatus").ifBlank { null },
                                model = json.optString("model").ifBlank { null },
                                tokenUsage = json.optLongOrNull("tokenUsage") ?: json.optLongOrNull("totalTokens"),
                                runAtMs = json.optLongOrNull("runAt")
                            )
                        }
                    }
                    "add", "remove", "toggle", "run" -> refresh()
                    "error" -> {
                        // Clears loading here as well, so a failed refresh does not leave loading
                        // set.
                        _error.value = data.optString("error", "Cron request failed")
                        _loading.value = false
                    }
                }
            }
        }
    }

    fun refresh() {
        _error.value = null
        // Loading stays true until a list or error reply arrives, unless the send fails at once.
        _loading.value = true
        if (!ws.sendCronList()) {
            _loading.value = false
            _error.value = "WebSocket is not connected. Please reconnect and try again."
        }
    }

    fun refreshRuns(jobId: String? = null) {
        // A null jobId asks for the runs of all jobs. Either reply replaces the same runs list.
        if (jobId == null) ws.sendCronAllRuns() else ws.sendCronRuns(jobId)
    }

    fun create(
        name: String,
        message: String,
        scheduleKind: String,
        scheduleValue: String,
        deleteAfterRun: Boolean
    ) {
        val schedule = JSONObject().apply {
            put("kind", scheduleKind)
            // Stores the value under a key named by the kind. For example, kind "cron" with "0 9 *
            // * *" gives {"kind":"cron","cron":"0 9 * * *"}.
            put(scheduleKind, scheduleValue)
        }
        val body = JSONObject().apply {
            if (name.isNotBlank()) put("name", name.trim())
            put("sessionTarget", "isolated")
            put("wakeMode", "now")
            put("payload", JSONObject()
                .put("kind", "agentTurn")
                .put("message", message.trim()))
            put("schedule", schedule)
            put("delivery", JSONObject().put("mode", "announce"))
            if (deleteAfterRun) put("deleteAfterRun", true)
        }
        _error.value = null
        if (!ws.sendCronAdd(body)) {
            _error.value = "WebSocket is not connected."
        }
    }

    fun delete(id: String) {
        // Removes the job locally at once. The list reply that follows the server's
        // acknowledgement then replaces it.
        _jobs.value = _jobs.value.filterNot { it.id == id }
        if (!ws.sendCronRemove(id)) _error.value = "WebSocket is not connected."
    }

    fun setEnabled(id: String, enabled: Boolean) {
        _jobs.value = _jobs.value.map { if (it.id == id) it.copy(enabled = enabled) else it }
        if (!ws.sendCronToggle(id, enabled)) _error.value = "WebSocket is not connected."
    }

    fun run(id: String) {
        if (!ws.sendCronRun(id)) _error.value = "WebSocket is not connected."
    }

    fun clearError() { _error.value = null }

    private fun JSONArray?.orEmpty(): JSONArray = this ?: JSONArray()
}
