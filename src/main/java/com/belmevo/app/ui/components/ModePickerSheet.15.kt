package com.belmevo.app.ui.components

import androidx.compose.runtime.State
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.dsh.DshState
import com.belmevo.app.ui.kimi.KimiState
import com.belmevo.app.ui.pi.PiState
import java.text.DateFormat
import java.util.Date

// Top-level helpers for the mode picker sheet: date and time formatting,
// percentage conversion, and small readers that unwrap Compose state values.
private fun formatStamp(millis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis))

private fun formatResetStamp(millis: Long, showDate: Boolean): String {
    // With showDate false only the short time is printed; otherwise a medium date precedes it,
    // both in the default locale.
    val formatter = if (showDate) {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    } else {
        DateFormat.getTimeInstance(DateFormat.SHORT)
    }
    return formatter.format(Date(millis))
}

/**
 * Converts a 0–100 percentage to a 0–1 fraction, e.g. 42.5 becomes 0.425f; values outside that
 * range are passed through unclamped.
 */
private fun percentToFloat(percent: Double): Float = (percent / 100.0).toFloat()

/**
 * Each reader returns State.value, so calling it during composition subscribes the caller to later
 * changes.
 */
private fun State<String>.asString(): String = value

private fun State<DshState>.asDsh(): DshState = value

private fun State<PiState>.asPi(): PiState = value

private fun State<KimiState>.asKimi(): KimiState = value

private fun State<AgentPresenceView>.asPresence(): AgentPresenceView = value

private fun State<String>.asText(): String = value

private fun State<Long>.asLong(): Long = value

private fun State<AgentPresenceView>.asPresenceState(): AgentPresenceView = value

private fun State<String>.asModeStatus(): String = value

private fun State<Boolean>.asSelected(): Boolean = value

private fun State<Float>.asFloat(): Float = value

private fun State<QuanemexCloudAPI.EngineUsageResponse>.asEngineUsage(): QuanemexCloudAPI.EngineUsageResponse = value

private fun State<EngineModelState>.asEngineModelState(): EngineModelState = value

private fun State<Long>.asUsageTimestamp(): Long = value
