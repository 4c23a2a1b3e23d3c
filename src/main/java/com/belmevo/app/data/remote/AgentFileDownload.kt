/*
 * Downloads one file from an agent session over HTTP into a private temp file and returns it. A
 * JSON stream-start frame is built, selected fields are sealed through api.e2eSealFrame, and the
 * frame is posted with auth. The body is decoded by AgentFileStream.decode when it has the e2e
 * stream MIME type, or copied as raw bytes otherwise. The preview's expected size bounds both
 * paths, and the calling Job is checked for cancellation while reading. Once the temp file exists,
 * any exception deletes it and is rethrown.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.model.CCFilePreview
import com.belmevo.app.data.subscription.SubscriptionAccount
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.io.use
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Downloads an agent file into a private staging file; the staging file is
// deleted again if the download fails.
internal suspend fun CoroutineScope.downloadAgentFile(
    preview: CCFilePreview, engine: String, sessionId: String,
    api: QuanemexCloudAPI, cwd: String?,
    account: SubscriptionAccount?,
): File {
    // A missing size or a blank fingerprint fails here, before any network or file work.
    val size = preview.sizeBytes ?: error("file_size_missing")
    val fingerprint = preview.sourceFingerprint?.takeIf { it.isNotBlank() }
        ?: error("file_fingerprint_missing")
    // Limits the expected size to 0..2^30 bytes (1 GiB), so empty files are accepted.
    require(size in 0..1_073_741_824L)
    require(engine in setOf("cc", "codex", "cursor", "grok") && sessionId.isNotBlank())
    val required = api.prefs.e2eProtectionRequired
    val requestId = "file-${UUID.randomUUID()}"
    // maxBytes is at least 1, so a 0-byte file still sends maxBytes 1.
    val start = JSONObject()
        .put("type", "cc_file_stream_start").put("requestId", requestId)
        .put("sessionId", sessionId).put("path", preview.path)
        .put("sourceFingerprint", fingerprint).put("maxBytes", size.coerceAtLeast(1))
    // Only these fields, plus cwd when it is given, are marked as text for sealing.
    val inclusions = mutableMapOf(
        "path" to E2EProtectedFrame.Encoding.TEXT,
        "sourceFingerprint" to E2EProtectedFrame.Encoding.TEXT,
    )
    if (!cwd.isNullOrBlank()) {
        start.put("cwd", cwd); inclusions["cwd"] = E2EProtectedFrame.Encoding.TEXT
    }
    val sealed = api.e2eSealFrame(start, inclusions, sessionId, engine)
    val request = api.addAuth(
        Request.Builder().url("https://api.backend.example/api/v1/$engine/file/content"), account
    ).post(api.e2eHttpBody(sealed).toString().toRequestBody(QuanemexCloudAPI.JSON_TYPE)).build()
    val staging = File(api.appContext.noBackupFilesDir, "agent-file-staging").apply { mkdirs() }
    val rawExtension = preview.name?.substringAfterLast('.', "")
    // Keeps only 1 to 12 ASCII letters or digits: "notes.md" gives ".md", while "a.tar gz" or a
    // name with no dot gives ".data".
    val extension = if (rawExtension?.matches(Regex("[A-Za-z0-9]{1,12}")) == true)
        rawExtension else "data"
    val file = File.createTempFile("preview-", ".$extension", staging)
    // Clears read and write for everyone, then grants them to the owner alone; the check fails if
    // that grant does not succeed.
    file.setReadable(false, false)
    file.setWritable(false, false)
    check(file.setReadable(true, true) && file.setWritable(true, true))
    val job = coroutineContext[Job]
    val response = try {
        // With redirects off, a 3xx response is not followed and fails below as unsuccessful.
        api.timedClient(75).newBuilder().followRedirects(false).followSslRedirects(false)
            .build().newCall(request).execute()
    } catch (t: Exception) { file.delete(); throw t }
    try {
        response.use {
            // handleHttpAuthError sees the code and body before the download fails.
            if (!response.isSuccessful) {
                val code = response.code
                val body = response.body?.string().orEmpty()
                api.handleHttpAuthError(code, body)
                error("file_download_unavailable")
            }
            // A size header that differs from the expected size aborts the download.
            response.header("x-quanemex-file-size")?.toLongOrNull()
                ?.takeIf { it != size }?.let { error("Check failed.") }
            val body = response.body ?: error("file_download_empty")
            val mime = body.contentType()?.toString()?.substringBefore(';')
            val streaming = mime == "application/vnd.quanemex.e2e-file-stream"
            // When protection is required, a plain body is rejected before anything is written.
            if (!streaming && required) error("file_unprotected_response")
            file.outputStream().buffered().use { output ->
                if (streaming) AgentFileStream.decode(
                    body.byteStream(), output, requestId, sessionId, size,
                    { frame -> E2EProtectedFrame.openInbound(frame, engine, api.e2eKeyStore, true) },
                ) {
                    if (job?.isActive == false) throw CancellationException()
                } else {
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    val input = body.byteStream()
                    while (true) {
                        if (job?.isActive == false) throw CancellationException()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Compares against size - read so total + read is never formed; with size
                        // 100, total 80 and read 30, 80 > 70 fails.
                        if (total > size - read) error("file_size_changed")
                        output.write(buffer, 0, read); total += read
                    }
                    // A body that ends early, such as 90 of 100 bytes, fails here.
                    if (total != size) error("file_download_incomplete")
                }
            }
            // A cancellation after the final write still ends in the catch below, which deletes
            // the file.
            if (job?.isActive == false) throw CancellationException()
        }
    } catch (t: Exception) { file.delete(); throw t }
    return file
}
