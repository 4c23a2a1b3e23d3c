/*
 * Turns one ProcessExitRecord into a small text report and publishes it atomically by writing a
 * .tmp file, then renaming it. The file name joins timestamp, pid and reason, so the same system
 * exit collected again on a later launch maps to the same file and is skipped. A process tag that
 * matches SUMMARY supplies version, versionCode and runId; otherwise those fields read unknown.
 */
package com.belmevo.app.diagnostics

import android.app.ApplicationExitInfo

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.text.Charsets
import kotlin.text.Regex

class ProcessExitRecorder(private val directory: File) {
    @Synchronized
    fun record(exit: ProcessExitRecord) {
        // Failures here throw instead of returning quietly, so the caller can log them and try
        // again on a later launch.
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Crash directory unavailable")
        val name = "exit-${exit.timestampMs}-${exit.pid}-${exit.reason}"
        val report = File(directory, "$name.txt")
        if (report.isFile) return
        // Bytes are decoded only when they fit the 128-byte tag limit. A longer or absent summary
        // yields null and the unknown line.
        val summary = exit.processStateSummary?.takeIf { it.size <= 128 }?.toString(Charsets.UTF_8)
        // matchEntire needs the whole string to match. Group 1 is the version (1 to 32 letters,
        // digits, dots, underscores or hyphens), group 2 is versionCode (1 to 10 digits) and group
        // 3 is a lowercase hyphenated UUID runId. For example, a tag ending in |57|<runId> yields
        // versionCode=57.
        val match = summary?.let(SUMMARY::matchEntire)?.groupValues
        val content = buildString {
            appendLine("source=android_exit_info timestampMs=${exit.timestampMs} pid=${exit.pid}")
            appendLine("kind=${kind(exit.reason)} reason=${exit.reason} status=${exit.status}")
            appendLine("importance=${exit.importance} pssKb=${exit.pssKb} rssKb=${exit.rssKb}")
            if (match == null) {
                appendLine("version=unknown versionCode=unknown runId=unknown")
            } else {
                appendLine(
                    "version=${match[1]} versionCode=${match[2]} " +
                        "runId=${match[3]}",
                )
            }
            // Every exit report carries this line, which the uncaught-exception reports from
            // LocalCrashRecorder do not.
            appendLine("origin=unverified")
        }
        // Write to a temporary file first so a report is only published once complete.
        val temporary = File(directory, "$name.tmp")
        FileOutputStream(temporary).use { output ->
            output.write(content.toByteArray())
            output.fd.sync()
        }
        // renameTo reports failure by returning false, not by throwing, so the check turns that
        // into an error. The leftover .tmp is overwritten on the next attempt, because the .txt
        // still does not exist.
        if (!temporary.renameTo(report)) throw IOException("Crash report publish failed")
    }

    companion object {
        /**
         * Any reason code not listed becomes other_exit, while the raw number is still written as
         * reason=.
         */
        private fun kind(reason: Int): String = when (reason) {
            ApplicationExitInfo.REASON_ANR -> "anr"
            ApplicationExitInfo.REASON_CRASH -> "java_crash"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
            ApplicationExitInfo.REASON_SIGNALED -> "signal"
            ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package_state_change"
            ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package_updated"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
            ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
            else -> "other_exit"
        }
        private val SUMMARY = Regex(
            "quanemex-exit-v1\\|([A-Za-z0-9._-]{1,32})\\|" +
                "([0-9]{1,10})\\|([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})",
        )
    }
}
