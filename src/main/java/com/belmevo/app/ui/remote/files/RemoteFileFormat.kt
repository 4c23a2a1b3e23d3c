/*
 * Turns remote entries and transfer tasks into display text: byte sizes in powers of 1024, dates
 * in a Chinese or US pattern in the system time zone, a date-and-size detail line, a
 * directory-first sort, and task status strings built from L10n.RemoteFiles.
 */
package com.belmevo.app.ui.remote.files

import com.belmevo.app.util.L10n
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/// 文件条目的展示格式化。
object RemoteFileFormat {
    private val chineseDate = DateTimeFormatter.ofPattern("yyyy年MM月dd日", Locale.CHINA)
    private val englishDate = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)

    fun size(bytes: Long): String {
        val d = bytes.toDouble()
        return when {
            // Anything below 1 MB is shown in KB, so 512 bytes prints 0.50 KB and 1536000 bytes
            // prints 1.46 MB.
            d >= 1024.0 * 1024 * 1024 -> String.format(Locale.US, "%.2f GB", d / (1024.0 * 1024 * 1024))
            d >= 1024.0 * 1024 -> String.format(Locale.US, "%.2f MB", d / (1024.0 * 1024))
            else -> String.format(Locale.US, "%.2f KB", d / 1024.0)
        }
    }

    fun date(modifiedMs: Long, chinese: Boolean): String {
        val fmt = if (chinese) chineseDate else englishDate
        return fmt.format(Instant.ofEpochMilli(modifiedMs).atZone(ZoneId.systemDefault()))
    }

    /// 详情：日期 · 大小；目录没有大小。
    fun detail(entry: RemoteFileEntry, chinese: Boolean): String {
        val sz = if (entry.isDirectory) "--" else size(entry.size)
        // A zero or negative timestamp counts as missing, so only the size or -- is shown.
        return if (entry.modifiedMs > 0) "${date(entry.modifiedMs, chinese)} · $sz" else sz
    }

    /// 目录在前，同类按名称不区分大小写升序。路径为空时保持输入顺序。
    fun sorted(entries: List<RemoteFileEntry>, path: String): List<RemoteFileEntry> =
        if (path.isEmpty()) entries else entries.sortedWith(
            compareBy<RemoteFileEntry> { !it.isDirectory }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name },
        )

    /// 一个任务当前状态的文案。
    fun status(task: RemoteFileTask): String {
        val e = L10n.RemoteFiles
        // fractionCompleted is scaled to a percentage, so 0.25 becomes 25.0.
        val pct = 100.0 * task.fractionCompleted
        return when (val s = task.state) {
            RemoteFileTaskState.Waiting -> e.stateWaiting
            RemoteFileTaskState.Scanning -> e.stateScanning
            // Speed is passed in MB per second, so 2097152 bytes per second gives 2.0.
            RemoteFileTaskState.Transferring -> e.stateTransferring(task.bytesPerSecond / (1024.0 * 1024), pct, task.remainingClock)
            RemoteFileTaskState.Paused -> e.statePaused(pct)
            RemoteFileTaskState.Done -> {
                val base = if (task.direction == RemoteFileTaskDirection.Upload) e.stateSent else e.stateReceived
                // When some names were not overwritten, they are appended after the sent or
                // received text.
                if (task.notOverwrittenNames.isEmpty()) base
                else "$base · ${e.notOverwritten(task.notOverwrittenNames)}"
            }
            is RemoteFileTaskState.Failed -> e.stateFailed(e.failure(s.reason.raw, task.direction == RemoteFileTaskDirection.Upload))
            RemoteFileTaskState.Cancelled -> e.stateCancelled
        }
    }
}
