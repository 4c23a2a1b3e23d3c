package com.belmevo.app.data.remote

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Response
import org.json.JSONObject

internal suspend fun cursorStream(
    response: Response,
    onSequence: (Long) -> Unit,
    collector: FlowCollector<JSONObject>,
    call: Call,
) {
    coroutineScope {
        // Aborts the HTTP call once this scope is cancelled.
        val cancellation = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                call.cancel()
            }
        }
        try {
            try {
                if (!response.isSuccessful) throw Exception("Cursor stream HTTP ${response.code}")
                // Streams without atomic replay are refused before any event is read.
                if (response.header("x-cursor-replay") != "atomic-v1") {
                    throw IllegalStateException("cursor_history_replay_unavailable")
                }
                val source = response.body?.source() ?: throw IllegalStateException("Cursor stream: empty body")
                var dataLines = StringBuilder()
                while (!source.exhausted()) {
                    val line = source.readUtf8Line() ?: break
                    if (line.startsWith("id:")) {
                        line.removePrefix("id:").trim().toLongOrNull()?.let(onSequence)
                    } else if (line.startsWith("data:")) {
                        dataLines.append(line.removePrefix("data:").trimStart())
                    } else if (line.startsWith(":")) {
                        // Comment lines report -1 instead of a sequence.
                        onSequence(-1L)
                    } else if (line.isEmpty() && dataLines.isNotEmpty()) {
                        val json = JSONObject(dataLines.toString())
                        dataLines = StringBuilder()
                        collector.emit(json)
                    }
                }
            } catch (e: IOException) {
                // An IOException caused by cancelling the call surfaces as cancellation, not as a
                // network error.
                if (call.isCanceled()) throw CancellationException("cursor_stream_cancelled") else throw e
            }
        } finally {
            // Cancelling the watcher runs its finally, which cancels the call even when the stream
            // ended normally.
            cancellation.cancel()
            response.close()
        }
    }
}
