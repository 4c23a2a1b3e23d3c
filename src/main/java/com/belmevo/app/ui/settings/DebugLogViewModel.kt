/*
 * Exposes the shared DebugLogger entry stream to the UI and clears it on request. It keeps no
 * state of its own.
 */
package com.belmevo.app.ui.settings

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class DebugLogViewModel @Inject constructor() : ViewModel() {
    val logs: StateFlow<List<LogEntry>> = DebugLogger.entries
    fun clearLogs() { DebugLogger.clear() }
}
