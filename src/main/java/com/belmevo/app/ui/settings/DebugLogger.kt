package com.belmevo.app.ui.settings

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The in-app debug log shown by [DebugLogView]: the newest [MAX_ENTRIES] lines, oldest first. The
 * app's diagnostic lines (remote sessions, settings failures, crash recording) are written here,
 * and each also goes to the system log at its level ("V", "D", "I", "W", "E").
 */
object DebugLogger {
    private const val MAX_ENTRIES = 500
    private val _entries = MutableStateFlow<List<LogEntry>>(emptyList())
    val entries: StateFlow<List<LogEntry>> = _entries.asStateFlow()

    fun log(level: String, tag: String, message: String) {
        Log.println(when (level) { "V" -> Log.VERBOSE; "D" -> Log.DEBUG; "W" -> Log.WARN; "E" -> Log.ERROR; else -> Log.INFO }, tag, message)
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        _entries.update { (it + LogEntry(time, level, tag, message)).takeLast(MAX_ENTRIES) }
    }

    fun clear() { _entries.value = emptyList() }
}
