/*
 * Uncaught-exception handler that writes a short plain-text report to its own file: run and build
 * details, the exception, and up to three of its causes. It then hands the error to the handler it
 * wraps.
 */
package com.belmevo.app.diagnostics

import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.IdentityHashMap

class LocalCrashRecorder(
    private val directory: File,
    private val version: String,
    private val versionCode: Int,
    private val processId: Int = 0,
    private val runId: String = "unknown",
    private val previous: Thread.UncaughtExceptionHandler,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        // Failures while recording are swallowed, so the previous handler always runs.
        runCatching { record(error) }
        previous.uncaughtException(thread, error)
    }

    @Synchronized
    private fun record(error: Throwable) {
        // If the directory cannot be created, the report is silently dropped.
        if (!directory.isDirectory && !directory.mkdirs()) return
        val report = buildString {
            appendLine("timestampMs=${System.currentTimeMillis()}")
            appendLine("source=uncaught_exception pid=$processId runId=$runId")
            appendLine("version=$version versionCode=$versionCode")
            var current: Throwable? = error
            // Identity set guards against cyclic cause chains.
            val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
            // Four throwables at most, each with up to 32 frames. A frame line can reach about 335
            // characters, so 128 frames could come to roughly 43,000 characters, which is why the
            // result is cut to 16,000.
            repeat(4) {
                val throwable = current ?: return@repeat
                if (!seen.add(throwable)) return@repeat
                appendLine("exception=${throwable.javaClass.name.take(160)}")
                throwable.stackTrace.take(32).forEach { frame ->
                    appendLine("  ${frame.className.take(160)}.${frame.methodName.take(160)}:${frame.lineNumber}")
                }
                current = throwable.cause
            }
        }.take(MAX_REPORT_CHARACTERS)
        // Millisecond time plus nanoTime keeps file names distinct when two crashes land in the
        // same millisecond. @Synchronized serialises the writes themselves.
        val target = File(directory, "crash-${System.currentTimeMillis()}-${System.nanoTime()}.txt")
        FileOutputStream(target).use { output ->
            output.write(report.toByteArray())
            // Forces the bytes to disk before control returns to the previous handler, which may
            // end the process.
            output.fd.sync()
        }
    }

    private companion object {
        const val MAX_REPORT_CHARACTERS = 16_000
    }
}
