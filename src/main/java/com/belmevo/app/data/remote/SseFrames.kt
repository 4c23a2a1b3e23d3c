package com.belmevo.app.data.remote

import java.io.InputStream
import kotlinx.coroutines.DisposableHandle
import org.json.JSONObject

/**
 * Reads server-sent events from [stream] until it ends and hands each one to [onFrame]: its
 * `event:` name (null when absent) and its `data:` lines joined with newlines, parsed as a JSON
 * object (null when empty or not an object). Comment lines (`:`) and other fields are skipped, and
 * an event still open when the stream ends is dropped. [registerCanceller] receives the action
 * that closes the stream, so a cancelled reader is not left blocked in a read.
 */
internal suspend fun parseSseFrames(
    stream: InputStream,
    registerCanceller: suspend (() -> Unit) -> DisposableHandle,
    unregisterCanceller: (DisposableHandle) -> Unit,
    onFrame: suspend (event: String?, data: JSONObject?) -> Unit,
) {
    val handle = registerCanceller { stream.close() }
    try {
        val reader = stream.bufferedReader(Charsets.UTF_8)
        var event: String? = null
        val data = StringBuilder()
        var hasData = false
        while (true) {
            val line = reader.readLine() ?: break
            when {
                line.isEmpty() -> {
                    if (event != null || hasData) {
                        onFrame(event, runCatching { JSONObject(data.toString()) }.getOrNull())
                    }
                    event = null
                    data.setLength(0)
                    hasData = false
                }
                line.startsWith(":") -> Unit
                line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                line.startsWith("data:") -> {
                    if (hasData) data.append('\n')
                    data.append(line.removePrefix("data:").removePrefix(" "))
                    hasData = true
                }
            }
        }
    } finally {
        unregisterCanceller(handle)
    }
}
