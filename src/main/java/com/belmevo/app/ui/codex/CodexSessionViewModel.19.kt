package com.belmevo.app.ui.codex

import android.content.Context
import androidx.lifecycle.ViewModel
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.DisplayImageCompress
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CodexSessionViewModel : ViewModel() {

    private lateinit var appContext: Context
    private lateinit var api: QuanemexCloudAPI
    private lateinit var e2eCodec: E2ECodec
    private lateinit var e2eKeyStore: E2EKeyStore
    private lateinit var engine: String
    private lateinit var sessionId: String
    private var draftAtomicIntentId: String? = null

    suspend fun uploadAttachment(bytes: ByteArray, filename: String, mime: String): String? = try {
        // An unsaved E2E session uploads under a per-draft key prepared for atomic creation.
        val e2eSessionId = if (sessionId == "new" && e2eCodec.isEnabled) {
            // The intent id is created once per draft and reused, so every attachment in the same
            // unsaved session shares one "new:<id>" key.
            val intentId = draftAtomicIntentId ?: UUID.randomUUID().toString().also { draftAtomicIntentId = it }
            val atomicSessionKey = "new:$intentId"
            e2eKeyStore.prepareAtomicCreate(api, engine, atomicSessionKey)
            atomicSessionKey
        } else {
            sessionId
        }
        // The atomic key may already be prepared when this returns null; it stays cached for the
        // next attachment.
        val (uploadBytes, uploadFilename, uploadMime) = prepareImageUpload(bytes, filename, mime) ?: return null
        val result = api.uploadBridgeMedia(
            engine = engine,
            bytes = uploadBytes,
            filename = uploadFilename,
            mime = uploadMime,
            e2eSessionId = e2eSessionId
        )
        if (result.encrypted) {
            val replayReference = api.phoneMediaReference(
                ref = result.url,
                filename = uploadFilename,
                mime = uploadMime
            )
            if (sessionId == "new") {
                // Only unsaved sessions keep a copy of the uploaded bytes, stored under the replay
                // reference with the key they were encrypted for.
                rememberDraftProtectedMedia(
                    ref = replayReference,
                    media = DraftProtectedMedia(
                        bytes = uploadBytes.copyOf(),
                        filename = uploadFilename,
                        mime = uploadMime,
                        serverSessionId = e2eSessionId,
                        draftId = UUID.randomUUID().toString(),
                        createdAt = now()
                    )
                )
            }
            replayReference
        } else {
            result.url
        }
    } catch (_: Exception) {
        null
    }

    private suspend fun prepareImageUpload(
        bytes: ByteArray,
        filename: String,
        mime: String
    ): Triple<ByteArray, String, String>? {
        if (!CodexAttachmentImagePolicy.shouldConvert(mime, bytes.size)) {
            return Triple(bytes, filename, mime)
        }
        val converted = withContext(Dispatchers.Default) {
            val workDir = File(appContext.cacheDir, "codex-upload")
            workDir.mkdirs()
            val input = File.createTempFile("src", ".img", workDir)
            val output = File.createTempFile("dst", ".jpg", workDir)
            try {
                input.writeBytes(bytes)
                if (DisplayImageCompress.displayJpegFile(input, output)) {
                    output.readBytes()
                } else {
                    null
                }
            } catch (_: Exception) {
                null
            } finally {
                // Both temp files are removed whether conversion succeeded, failed or threw.
                input.delete()
                output.delete()
            }
        }
        // An empty conversion counts as a failure. The original is used only if its mime and size
        // still fit the policy; otherwise the attachment is rejected with null.
        if (converted != null && converted.isNotEmpty()) {
            return Triple(converted, CodexAttachmentImagePolicy.convertedFilename(filename), "image/jpeg")
        }
        if (CodexAttachmentImagePolicy.originalFits(mime, bytes.size)) {
            return Triple(bytes, filename, mime)
        }
        return null
    }

    suspend fun resolveTranscriptMedia(media: CCMedia, thumbnail: Boolean): String? {
        // A v1 encrypted reference with no session id is resolved against the current session.
        val transcriptMedia = if (media.encrypted && media.e2eSessionId == null && media.ref?.startsWith("quanemex-e2e-media:v1:") == true) {
            media.copy(e2eSessionId = sessionId)
        } else {
            media
        }
        return api.resolveTranscriptMedia(engine, sessionId, transcriptMedia, preferThumbnail = thumbnail)
    }

}
