/*
 * Fills in missing URLs on a message's attachments, in order, by joining an upload already made
 * when the file was picked or by reading local bytes and uploading them with retries. All I/O,
 * waits and the stale-send check are passed in as lambdas, so the object keeps no state. The first
 * attachment that cannot get a URL ends the pass with Failed. Otherwise Ready carries a URL for
 * every attachment.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.websocket.MessageAttachment
import java.util.concurrent.CancellationException

internal object QuanemexOutboxUploader {
    sealed interface Outcome {
        val attachments: List<MessageAttachment>

        data class Ready(override val attachments: List<MessageAttachment>) : Outcome

        data class Failed(
            override val attachments: List<MessageAttachment>,
            val failure: QuanemexSendPolicy.UploadFailure,
        ) : Outcome
    }

    suspend fun uploadAll(
        attachments: List<MessageAttachment>,
        joinPickUpload: suspend (MessageAttachment) -> String?,
        read: suspend (String) -> ByteArray?,
        upload: suspend (ByteArray, String, String) -> String,
        wait: suspend (Long) -> Unit,
        stillCurrent: () -> Boolean,
    ): Outcome {
        // Working copy, so Failed still returns URLs gained for earlier items, with later items
        // unchanged.
        val latest = attachments.toMutableList()
        attachments.forEachIndexed { index, item ->
            if (item.url.isNotEmpty()) return@forEachIndexed
            // A non-null joined URL is used as is, skipping read and upload.
            joinPickUpload(item)?.let {
                latest[index] = item.copy(url = it)
                return@forEachIndexed
            }
            when (val uploaded = uploadOne(item, read, upload, wait, stillCurrent)) {
                is UploadResult.Uploaded -> latest[index] = item.copy(url = uploaded.url)

                is UploadResult.Stopped -> return Outcome.Failed(latest, uploaded.failure)
            }
        }
        return Outcome.Ready(latest)
    }

    private suspend fun uploadOne(
        item: MessageAttachment,
        read: suspend (String) -> ByteArray?,
        upload: suspend (ByteArray, String, String) -> String,
        wait: suspend (Long) -> Unit,
        stillCurrent: () -> Boolean,
    ): UploadResult {
        var attempt = 0
        while (true) {
            // The path and bytes are fetched again on each attempt; if either is missing, the send
            // stops as non-transient and is not retried.
            val localPath = item.localPath ?: return UploadResult.Stopped(
                QuanemexSendPolicy.UploadFailure(QuanemexSendFailure.ATTACHMENT_MISSING, transient = false),
            )
            val bytes = read(localPath) ?: return UploadResult.Stopped(
                QuanemexSendPolicy.UploadFailure(QuanemexSendFailure.ATTACHMENT_MISSING, transient = false),
            )
            // Counts attempts from 1 for the policy's delay lookup.
            attempt += 1
            try {
                return UploadResult.Uploaded(upload(bytes, item.filename, item.mediaType))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Retry only while the policy yields a delay and the send is still current.
                val failure = QuanemexSendPolicy.uploadFailure(e.message)
                val delayMs = QuanemexSendPolicy.uploadRetryDelayMs(attempt, failure.transient)
                    ?: return UploadResult.Stopped(failure)
                wait(delayMs)
                // Checked after waiting so an abandoned send does not upload again.
                if (!stillCurrent()) return UploadResult.Stopped(failure)
            }
        }
    }

    private sealed interface UploadResult {
        data class Uploaded(val url: String) : UploadResult

        data class Stopped(
            val failure: QuanemexSendPolicy.UploadFailure,
        ) : UploadResult
    }
}
