/*
 * Holds the inbox screen's tab, loaded lists, counts, load flags, busy ids and fetched titles, and
 * turns the counts into a short localized status label.
 */
package com.belmevo.app.ui.nextingtasks

data class ConsoleInboxState(
    val kind: String = "all",
    val entries: List<ConsoleEntry> = emptyList(),
    val works: List<ConsoleWork> = emptyList(),
    val running: Int = 0, val pending: Int = 0,
    val loaded: Boolean = false, val loading: Boolean = false,
    val error: String? = null, val cursor: String? = null,
    val busy: Set<String> = emptySet(),
    /** 观测完整度，例如 partial / unavailable。 */
    val observation: String = "unavailable",
    val titles: Map<String, String> = emptyMap(),
) {
    /**
     * Shows a dash before the first load. After that, counts above 99 become "99+", with "Last: "
     * in front on error or unavailable observation and "Known: " when partial. For example,
     * running 150, pending 3 and partial give "Known: 99+ running · 3 pending".
     */
    val capsule get() = when {
        !loaded -> consoleText("任务 · —", "Tasks · —")
        else -> {
            val r = if (running > 99) "99+" else "$running"
            val p = if (pending > 99) "99+" else "$pending"
            val known = when {
                error != null || observation == "unavailable" -> consoleText("上次 ", "Last: ")
                observation == "partial" -> consoleText("已知 ", "Known: ")
                else -> ""
            }
            known + consoleText("$r 进行中 · $p 待办", "$r running · $p pending")
        }
    }
}
