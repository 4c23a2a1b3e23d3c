/*
 * Tags the running process with a build-and-run string, then copies this app's past process exits
 * from the system into report files through ProcessExitRecorder. start does both steps on one
 * background thread, in that order, and only logs failures to DebugLogger. collect can also be
 * called by itself.
 */
package com.belmevo.app.diagnostics

import com.belmevo.app.ui.settings.DebugLogger
import android.app.ActivityManager
import android.content.Context
import android.os.Build

import java.io.File

object AndroidProcessExitRecorder {
    fun start(
        context: Context,
        directory: File,
        version: String,
        versionCode: Int,
        runId: String,
    ) {
        // setProcessStateSummary and getHistoricalProcessExitReasons both need API 30, so older
        // devices skip both steps.
        if (Build.VERSION.SDK_INT < 30) return
        Thread({
            try {
                val activityManager = context.getSystemService(ActivityManager::class.java) ?: return@Thread
                // Tag this process so later exit records can be matched to the build and run.
                val summary = "quanemex-exit-v1|$version|$versionCode|$runId".toByteArray()
                // This format is the one ProcessExitRecorder's SUMMARY regex parses back out of
                // later exit records. A tag over 128 bytes is skipped rather than cut, so no
                // truncated tag is ever stored.
                if (summary.size <= 128) {
                    activityManager.setProcessStateSummary(summary)
                }
            } catch (_: Exception) {
                DebugLogger.log("W", "QuanemexCrashRecorder", "Process version metadata unavailable")
            }
            // Runs even when tagging failed, because the two steps do not depend on each other.
            try {
                collect(context, directory)
            } catch (_: Exception) {
                DebugLogger.log("W", "QuanemexCrashRecorder", "System exit history unavailable; retry on next launch")
            }
        }, "QuanemexExitHistory").start()
    }

    fun collect(context: Context, directory: File) {
        val activityManager = context.getSystemService(ActivityManager::class.java) ?: return
        val recorder = ProcessExitRecorder(directory)
        // Passing pid 0 and a maximum of 0 asks for every retained exit record of this package,
        // whatever its pid.
        activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 0).forEach { exitInfo ->
            val isQuanemex = exitInfo.processName == context.packageName ||
                exitInfo.processName?.startsWith("${context.packageName}:") == true
            if (!isQuanemex) return@forEach
            // A failure on one record is logged and the loop moves on. Exits already saved are
            // skipped on the next launch by the recorder's file-exists check.
            try {
                recorder.record(
                    ProcessExitRecord(
                        timestampMs = exitInfo.timestamp,
                        pid = exitInfo.pid,
                        reason = exitInfo.reason,
                        status = exitInfo.status,
                        importance = exitInfo.importance,
                        pssKb = exitInfo.pss,
                        rssKb = exitInfo.rss,
                        processStateSummary = exitInfo.processStateSummary,
                    ),
                )
            } catch (_: Exception) {
                DebugLogger.log("W", "QuanemexCrashRecorder", "Exit report not saved; retry on next launch")
            }
        }
    }
}
