/*
 * Derives what a subagent roster shows: whether it appears, how many agents run, the newest
 * activity line, and each agent's title and elapsed-time label. Every function is pure over its
 * arguments. All timestamps go through parse, which turns missing or malformed ISO-8601 text into
 * null, so elapsed time becomes null and meta an empty string rather than failing.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCSubagentRosterAgent
import java.time.Instant
import java.util.Locale

object CCSubagentRosterPolicy {
    fun shouldShow(agents: List<CCSubagentRosterAgent>): Boolean = agents.any { it.isRunning }

    fun runningCount(agents: List<CCSubagentRosterAgent>): Int = agents.count { it.isRunning }

    /**
     * Running agents are ordered newest start first; an unparseable start sorts last via
     * Instant.MIN. The first agent with non-blank trimmed text wins, and its description is
     * preferred over its activity.
     */
    fun latestActivity(agents: List<CCSubagentRosterAgent>): String? =
        agents
            .filter { it.isRunning }
            .sortedByDescending { parse(it.startedAt) ?: Instant.MIN }
            .firstNotNullOfOrNull { agent ->
                listOfNotNull(agent.description, agent.activity)
                    .map(String::trim)
                    .firstOrNull(String::isNotEmpty)
            }

    fun title(agent: CCSubagentRosterAgent): String = listOfNotNull(agent.agentType, agent.description)
        .filter(String::isNotEmpty)
        .joinToString("  ")

    /**
     * A finished agent uses its recorded duration unless negative, otherwise end minus start; a
     * running agent counts from start to nowMs. Results are clamped at zero.
     */
    fun elapsedSeconds(agent: CCSubagentRosterAgent, nowMs: Long): Long? {
        if (!agent.isRunning) {
            // Prefer the recorded duration over the start/end timestamps.
            agent.durationMs?.takeIf { it >= 0 }?.let { return it / 1_000L }
            val start = parse(agent.startedAt) ?: return null
            val end = parse(agent.endedAt) ?: return null
            return maxOf(0L, (end.toEpochMilli() - start.toEpochMilli()) / 1_000L)
        }
        val start = parse(agent.startedAt) ?: return null
        return maxOf(0L, (nowMs - start.toEpochMilli()) / 1_000L)
    }

    /**
     * Negative input shows as 0s; for example 125 gives "2m 5s" and 3725 gives "1h 02m".
     */
    fun formatElapsed(seconds: Long): String {
        val safe = maxOf(0L, seconds)
        if (safe < 60) return "${safe}s"
        if (safe < 3_600) return "${safe / 60}m ${safe % 60}s"
        return String.format(Locale.US, "%dh %02dm", safe / 3_600, (safe % 3_600) / 60)
    }

    fun meta(agent: CCSubagentRosterAgent, nowMs: Long): String =
        elapsedSeconds(agent, nowMs)?.let(::formatElapsed).orEmpty()

    fun parse(value: String?): Instant? = value?.let { runCatching { Instant.parse(it) }.getOrNull() }
}
