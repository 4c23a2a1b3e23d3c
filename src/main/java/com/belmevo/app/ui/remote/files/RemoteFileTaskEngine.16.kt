package com.belmevo.app.ui.remote.files

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID

class RemoteFileTaskEngine(
    internal val downloads: RemoteFileDownloadTarget,
) : RemoteFileEndpoint {
    private var sender: RemoteFileSender? = null
    private val order = ArrayList<UUID>()
    private val tasks = HashMap<UUID, RemoteFileTask>()
    private val speeds = HashMap<UUID, RemoteFileSpeedMeter>()
    private val clockOrigin = System.nanoTime()

    private fun refreshSpeeds() {
        // Seconds since this engine was created, taken from the monotonic clock.
        val t = (System.nanoTime() - clockOrigin) / 1e9
        for (id in order) {
            val task = tasks[id] ?: continue
            // A task that is not transferring gets its speed and ETA cleared. The task is only
            // copied when one of them is still set.
            if (task.state != RemoteFileTaskState.Transferring) {
                if (task.bytesPerSecond != 0.0 || task.etaSeconds != null) {
                    tasks[id] = task.copy(bytesPerSecond = 0.0, etaSeconds = null)
                }
                continue
            }
            val meter = speeds.getOrPut(id) { RemoteFileSpeedMeter() }
            meter.record(task.transferredBytes, t)
            val rate = meter.bytesPerSecond(t)
            // Remaining bytes are clamped at zero, so the ETA is never negative when transferred
            // exceeds total. With 1000 total, 400 done and 200 B/s, the ETA is 3.0 s.
            val remaining = (task.totalBytes - task.transferredBytes).coerceAtLeast(0L)
            // With a zero rate the ETA is null rather than a division by zero.
            tasks[id] = task.copy(bytesPerSecond = rate, etaSeconds = if (rate > 0) remaining / rate else null)
        }
    }

    /**
     * The .part and .json files share the uppercase UUID stem, so removePartial deletes both.
     */
    private fun partialFile(id: UUID): File =
        File(downloads.partials, "${id.toString().uppercase()}.part")

    private fun metaFile(id: UUID): File =
        File(downloads.partials, "${id.toString().uppercase()}.json")

    private fun removePartial(id: UUID) {
        partialFile(id).delete()
        metaFile(id).delete()
    }

    companion object {
        private fun nowMillis(): Long = System.nanoTime() / 1_000_000L

        private fun sha256Digest(): MessageDigest = MessageDigest.getInstance("SHA-256")

        /**
         * 对输入流的前 [length] 字节做哈希。用循环读全——
         * [InputStream.read] 可以少返回。
         */
        private fun hashPrefix(input: InputStream, length: Long, digest: MessageDigest): Boolean {
            val buffer = ByteArray(1 shl 20)
            var remaining = length
            while (remaining > 0) {
                // Each read is capped at the bytes still owed, so the stream is never consumed
                // past length.
                val n = input.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                // The digest may already hold a partial prefix when this returns false.
                if (n <= 0) return false // 数据不足 length 字节
                digest.update(buffer, 0, n)
                remaining -= n
            }
            return true
        }

        /** [InputStream.read] 可以一次返回少于请求的字节；循环读直到填满或遇到 EOF。 */
        private fun readFully(input: InputStream, buffer: ByteArray, count: Int): Int {
            var read = 0
            while (read < count) {
                val n = input.read(buffer, read, count - read)
                if (n < 0) break
                read += n
            }
            return read
        }

        /**
         * Masking with 0xFF keeps negative bytes as two hex digits, so -1 becomes "ff".
         */
        private fun hex(bytes: ByteArray): String = bytes.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    }

    /** 单个文件的处理结果。 */
    private sealed interface FileOutcome {
        data class Done(val savedName: String, val localUri: String?) : FileOutcome
        data object Skipped : FileOutcome
        data object Cancelled : FileOutcome
        data object Paused : FileOutcome
        data object Interrupted : FileOutcome
        data class Failed(val reason: RemoteFileFailure) : FileOutcome
    }

    private sealed interface OpReply {
        data class Existing(val names: List<String>) : OpReply
        data class Page(val page: RemoteFilePage) : OpReply
        data class ScanPage(val page: RemoteFileScanPage) : OpReply
        data class OpDone(val name: String?) : OpReply
    }

    /** 类型化的入站消息。 */
    private sealed interface Inbound {
        class Attach(val sender: RemoteFileSender, val token: Long) : Inbound
        class Features(val features: List<String>) : Inbound
        class Frame(val bytes: ByteArray) : Inbound
        class Detach(val token: Long) : Inbound
        data object Suspend : Inbound
        data object Close : Inbound
    }

    /** 预先规划的一项：扫描项、源路径与本地来源。 */
    private class PlannedItem(
        val item: RemoteFileScanItem,
        val sourcePath: String,
        val local: RemoteFileLocalSource?,
    )

    /** 入站文件：写入 .part 文件并同时计算哈希。 */
    private class Incoming(
        val id: UUID,
        val put: RemoteFilePut,
        val part: File,
        var output: RandomAccessFile?,
        val digest: MessageDigest,
        var expected: Long,
        val task: UUID,
    ) {
        var progressMark: Long = 0

        fun close() {
            // Close errors are ignored, and output is nulled so a second close does nothing.
            runCatching { output?.close() }
            output = null
        }
    }
}
