/*
 * Holds a schedule in whichever of its optional forms was supplied and turns it into one display
 * string, formatting raw millisecond intervals as compact day-hour-minute-second text.
 */
package com.belmevo.app.ui.cron

data class CronSchedule(
    val kind: String,
    val at: String? = null,
    val every: String? = null,
    val cron: String? = null,
    val everyMs: Long? = null,
    val expression: String? = null,
    val anchorMs: Long? = null
) {
    /**
     * Takes the first non-null of cron, expression, every, everyMs and at, falling back to kind.
     */
    val description: String
        get() = cron ?: expression ?: every?.let { "every $it" } ?: everyMs?.let { "every ${formatDuration(it)}" } ?: at ?: kind

    companion object {
        private fun formatDuration(milliseconds: Long): String {
            // Counts whole seconds with a minimum of one, so 90_061_000 ms gives 1d1h1m1s and 500
            // ms gives 1s.
            var remaining = (milliseconds / 1000).coerceAtLeast(1)
            val days = remaining / 86_400
            remaining %= 86_400
            val hours = remaining / 3_600
            remaining %= 3_600
            val minutes = remaining / 60
            val seconds = remaining % 60
            return buildString {
                if (days > 0) append("${days}d")
                if (hours > 0) append("${hours}h")
                if (minutes > 0) append("${minutes}m")
                if (seconds > 0 || isEmpty()) append("${seconds}s")
            }
        }
    }
}
