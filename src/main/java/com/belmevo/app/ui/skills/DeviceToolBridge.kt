/*
 * Exposes the device's permitted and switched-on skills as tools on the WebSocket connection, runs
 * the server's tool calls against them and returns each result, and sends calendar and health
 * summaries as context hints. start() launches three coroutines on one scope. The first
 * re-registers tools and pushes hints whenever the state becomes CONNECTED in FastClaw mode. The
 * second consumes tool-call events. The third pushes hints every fifteen minutes. Each dispatched
 * call's outcome feeds a per-skill failure counter, which can move a skill into autoDisabled;
 * nothing here removes a skill from that set.
 */
package com.belmevo.app.ui.skills

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import android.content.Context
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.UnifiedWSManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Registers Android device skills as server-side tools on the FastClaw WebSocket.
 * When the server calls a tool, the bridge dispatches to the tool's handler and
 * sends the result back. Also pushes context hints periodically.
 */
@Singleton
class DeviceToolBridge @Inject constructor(
    @ApplicationContext private val context: Context,
    private val wsManager: UnifiedWSManager
) {
    /**
     * Created by start() and cancelled by stop(); null while stopped.
     */
    private var scope: CoroutineScope? = null
    /**
     * Guards against launching the coroutines twice; it is read and set without a lock.
     */
    @Volatile private var started = false

    // Circuit breaker: skills auto-disabled after consecutive failures.
    private val consecutiveFailures = mutableMapOf<DeviceSkillId, Int>()
    /**
     * Skills in this set are left out of registration, rejected on call and skipped for hints;
     * stop() does not clear it.
     */
    private val autoDisabled = mutableSetOf<DeviceSkillId>()

    /**
     * A second call does nothing until stop() has run.
     */
    fun start() {
        if (started) return
        started = true

        // SupervisorJob keeps a failure in one of the three coroutines from cancelling the other
        // two.
        val newScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        scope = newScope

        // Re-register tools whenever the WebSocket connects or reconnects
        newScope.launch {
            // collectLatest cancels an unfinished registration or hint push when a newer state
            // arrives, so only the latest CONNECTED state completes.
            wsManager.connectionState
                .collectLatest { state ->
                    if (state == ConnectionState.CONNECTED && wsManager.isFastClawMode) {
                        registerGrantedTools()
                        pushContextHints()
                    }
                }
        }

        // Handle incoming tool calls from the server
        newScope.launch {
            // Calls are handled one at a time, so a slow dispatch delays the next call.
            wsManager.toolCall.collect { event ->
                handleToolCall(event.callId, event.tool, event.params)
            }
        }

        // Periodically push context hints (every 15 minutes)
        newScope.launch {
            // The delay comes first, so the first timed push happens fifteen minutes after start;
            // the connect handler covers the initial push.
            while (true) {
                delay(HINT_INTERVAL_MS)
                if (wsManager.connectionState.value == ConnectionState.CONNECTED && wsManager.isFastClawMode) {
                    pushContextHints()
                }
            }
        }
    }

    fun stop() {
        // Cancelling the SupervisorJob stops all three coroutines launched on this scope.
        scope?.coroutineContext?.get(Job)?.cancel()
        scope = null
        // Clearing the flag lets start() build a fresh scope; failure counts and autoDisabled
        // carry over.
        started = false
    }

    /** Re-sends the tool list if connected in fastclaw mode. */
    fun reregisterIfConnected() {
        if (wsManager.connectionState.value == ConnectionState.CONNECTED && wsManager.isFastClawMode) {
            registerGrantedTools()
        }
    }

    // ── Tool Registration ──

    private fun registerGrantedTools() {
        val arr = org.json.JSONArray()
        // A skill is registered only if it is AUTHORIZED, not auto-disabled and enabled in prefs,
        // and each such skill contributes all of its tool definitions.
        val grantedSkills = DeviceSkillManager.getSkills(context)
            .filter { it.permissionStatus == PermissionStatus.AUTHORIZED && !autoDisabled.contains(it.id) && DeviceSkillPrefs.isEnabled(context, it.id) }

        for (skill in grantedSkills) {
            for (tool in DeviceToolDefs.defsForSkill(skill.id)) {
                arr.put(DeviceToolDefs.toJson(tool))
            }
        }

        // The list is sent even when empty.
        wsManager.sendDeviceToolsRegister(arr)
        Log.d(TAG, "Registered ${arr.length()} device tools (${grantedSkills.size} skills)")
    }

    // ── Tool Call Handling ──

    private suspend fun handleToolCall(callId: String, tool: String, params: JSONObject) {
        // Checks run in order: mode, known tool, prefs toggle, circuit breaker. Only a dispatched
        // call affects the failure count.
        if (!wsManager.isFastClawMode) {
            Log.w(TAG, "Ignoring tool_call '$tool' — not in fastclaw mode")
            return
        }

        val toolDef = DeviceToolDefs.find(tool)
        // An unknown tool name gets an error result and never touches any skill's counter.
        if (toolDef == null) {
            wsManager.sendToolResult(callId, success = false, result = null, error = "unknown tool: $tool")
            return
        }

        // Check if the backing skill is enabled (global toggle + circuit breaker)
        if (!DeviceSkillPrefs.isEnabled(context, toolDef.skill)) {
            wsManager.sendToolResult(callId, success = false, result = null, error = "Skill ${toolDef.skill.key} is disabled on this device")
            return
        }
        if (autoDisabled.contains(toolDef.skill)) {
            wsManager.sendToolResult(callId, success = false, result = null, error = "skill ${toolDef.skill.key} disabled after repeated failures")
            return
        }

        try {
            // A returned result counts as success, though recordExecution may still treat it as a
            // soft failure; any thrown exception becomes a failed result carrying its message, or
            // "error" if it has none.
            val result = toolDef.dispatch(context, params)
            wsManager.sendToolResult(callId, success = true, result = result, error = null)
            recordExecution(toolDef.skill, true, result)
        } catch (e: Exception) {
            wsManager.sendToolResult(callId, success = false, result = null, error = e.message ?: "error")
            recordExecution(toolDef.skill, false, null)
        }
    }

    /** Track consecutive failures and "no data" results per skill. Auto-disable after threshold. */
    private fun recordExecution(skill: DeviceSkillId, success: Boolean, result: String?) {
        // Treat "no data" patterns as soft failures
        val noData = result != null && NO_DATA_PATTERNS.any { result.startsWith(it) }
        // Example: results "No step data", then an exception, then "No sleep data found" give
        // counts 1, 2, 3, and the third auto-disables HEALTH. Any real success in between resets
        // the count to 0.
        if (success && !noData) {
            consecutiveFailures[skill] = 0
            return
        }

        val count = (consecutiveFailures[skill] ?: 0) + 1
        consecutiveFailures[skill] = count

        // The membership check keeps later failures from re-adding the skill, logging again or
        // re-registering; the count still grows.
        if (count >= MAX_CONSECUTIVE_FAILURES && skill !in autoDisabled) {
            autoDisabled.add(skill)
            Log.w(TAG, "Auto-disabled skill ${skill.key} after $count consecutive failures")
            // Re-register tools without this skill
            if (wsManager.connectionState.value == ConnectionState.CONNECTED && wsManager.isFastClawMode) {
                // Re-sending the list is what removes the disabled skill's tools on the server
                // side.
                registerGrantedTools()
            }
        }
    }

    // ── Context Hints ──

    private suspend fun pushContextHints() {
        val entries = org.json.JSONArray()

        calendarHint()?.let { entries.put(it) }
        healthHint()?.let { entries.put(it) }

        // When both hints are null, nothing is sent.
        if (entries.length() > 0) {
            wsManager.sendContextUpdate(entries)
            Log.d(TAG, "Sent ${entries.length()} context hints")
        }
    }

    /** Check if a skill is authorized and not auto-disabled. */
    private fun isAuthorizedAndEnabled(id: DeviceSkillId): Boolean {
        // Applies the same three conditions as registerGrantedTools for a single skill.
        if (autoDisabled.contains(id)) return false
        if (!DeviceSkillPrefs.isEnabled(context, id)) return false
        return DeviceSkillManager.getSkills(context)
            .any { it.id == id && it.permissionStatus == PermissionStatus.AUTHORIZED }
    }

    private fun calendarHint(): JSONObject? {
        if (!isAuthorizedAndEnabled(DeviceSkillId.CALENDAR)) return null
        // The query below needs the runtime READ_CALENDAR grant, so that grant is checked as well
        // as the skill status.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
            != PackageManager.PERMISSION_GRANTED) return null

        // Any exception drops the calendar hint instead of failing the whole push.
        return try {
            val now = System.currentTimeMillis()
            // Builds local midnight today. At 14:00 Tuesday, todayStart is Tue 00:00, todayEnd is
            // Wed 00:00 and tomorrowEnd is Thu 00:00. Calendar.add keeps these at midnight across
            // daylight-saving shifts.
            val todayCal = java.util.Calendar.getInstance().apply {
                set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
            }
            val todayStart = todayCal.timeInMillis
            todayCal.add(java.util.Calendar.DAY_OF_YEAR, 1)
            val todayEnd = todayCal.timeInMillis
            todayCal.add(java.util.Calendar.DAY_OF_YEAR, 1)
            val tomorrowEnd = todayCal.timeInMillis

            var todayCount = 0
            var tomorrowCount = 0
            var nextEventTitle: String? = null
            var nextEventTime: Long = Long.MAX_VALUE

            context.contentResolver.query(
                android.provider.CalendarContract.Events.CONTENT_URI,
                arrayOf(
                    android.provider.CalendarContract.Events.TITLE,
                    android.provider.CalendarContract.Events.DTSTART
                ),
                "${android.provider.CalendarContract.Events.DTSTART} >= ? AND ${android.provider.CalendarContract.Events.DTSTART} < ?",
                arrayOf("$todayStart", "$tomorrowEnd"),
                "${android.provider.CalendarContract.Events.DTSTART} ASC"
            )?.use { cursor ->
                val tIdx = cursor.getColumnIndex(android.provider.CalendarContract.Events.TITLE)
                val sIdx = cursor.getColumnIndex(android.provider.CalendarContract.Events.DTSTART)
                while (cursor.moveToNext()) {
                    val start = cursor.getLong(sIdx)
                    // Events are split at todayEnd, so the window [todayStart, tomorrowEnd) yields
                    // separate counts for today and tomorrow.
                    if (start < todayEnd) todayCount++ else tomorrowCount++
                    if (start > now && start < nextEventTime) {
                        // Tracks the earliest event starting after now, which may fall tomorrow. A
                        // missing title becomes "Untitled".
                        nextEventTitle = cursor.getString(tIdx) ?: "Untitled"
                        nextEventTime = start
                    }
                }
            }

            val parts = mutableListOf<String>()
            parts.add("Today: $todayCount event(s)")
            // "Next" is left out when no event in the window starts after now; the time is
            // formatted as HH:mm in the device time zone.
            nextEventTitle?.let { title ->
                val timeStr = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                    .format(java.util.Date(nextEventTime))
                parts.add("Next: \"$title\" at $timeStr")
            }
            parts.add("Tomorrow: $tomorrowCount event(s)")

            JSONObject().apply {
                put("skill", "calendar")
                // Example: "Today: 2 event(s). Next: "Standup" at 09:30. Tomorrow: 1 event(s)".
                put("summary", parts.joinToString(". "))
                put("updatedAt", Instant.now().toString())
            }
        } catch (_: Exception) { null }
    }

    private suspend fun healthHint(): JSONObject? {
        if (!isAuthorizedAndEnabled(DeviceSkillId.HEALTH)) return null

        return try {
            val summary = DeviceSkillExecutor.healthTodaySummary(context)
            // These prefixes mark unavailable, empty or failed summaries, and no hint is sent for
            // them.
            if (summary.startsWith("Health Connect is not available") || summary.startsWith("No health data") || summary.startsWith("Error")) {
                null
            } else {
                // Extract the data lines (skip the header line)
                val lines = summary.substringAfter("\n", summary)
                JSONObject().apply {
                    put("skill", "health")
                    put("summary", lines.replace("\n", ". "))
                    put("updatedAt", Instant.now().toString())
                }
            }
        } catch (_: Exception) { null }
    }
    private companion object {
        const val TAG = "DeviceToolBridge"
        /**
         * 15 × 60 × 1000 = 900,000 ms.
         */
        const val HINT_INTERVAL_MS = 15 * 60 * 1000L // 15 minutes
        /**
         * Failures or no-data results in a row needed before a skill is auto-disabled.
         */
        const val MAX_CONSECUTIVE_FAILURES = 3

        /**
         * Matched with case-sensitive startsWith against a successful result; a match counts
         * toward the failure threshold.
         */
        val NO_DATA_PATTERNS = listOf(
            "No events today", "No upcoming events", "No reminder", "No incomplete reminders",
            "No contacts found", "No phone numbers found",
            "No health data available", "No step data", "No sleep data found",
            "No matching reminder"
        )
    }
}
