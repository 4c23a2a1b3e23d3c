package com.belmevo.app.ui.codex

import android.content.Context
import androidx.lifecycle.ViewModel
import com.belmevo.app.data.remote.QuanemexCloudAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

class CodexSessionViewModel(
    private val appContext: Context,
    private val api: QuanemexCloudAPI,
    private val engine: String,
    private val maximumProtectedDraftRecords: Int,
    private val maximumProtectedDraftBytes: Long,
) : ViewModel() {

    private val draftProtectedMedia = mutableMapOf<String, DraftProtectedMedia>()
    private val draftProtectedMediaMutex = Mutex()

    internal suspend fun rebindDraftProtectedMedia(text: String, targetSessionId: String): String {
        loadDraftProtectedMedia()
        var rewritten = text
        draftProtectedMedia
            .filterKeys { text.contains(it) }
            .forEach { (marker, media) ->
                if (media.sessionId == targetSessionId) return@forEach
                val upload = api.uploadBridgeMedia(
                    engine,
                    media.bytes,
                    media.filename,
                    media.mimeType,
                    targetSessionId,
                )
                // A plain upload throws here, so the rebind aborts and the caller never gets text
                // pointing at an unprotected copy.
                check(upload.encrypted) { "protected draft media unexpectedly downgraded" }
                val replacement = api.phoneMediaReference(
                    upload.url,
                    media.filename,
                    media.mimeType,
                )
                // A fresh id keeps the new file apart from the old one, which is removed only
                // after the new record is stored.
                val newStorageId = UUID.randomUUID().toString()
                rememberDraftProtectedMedia(
                    marker = replacement,
                    media = media.copy(
                        sessionId = targetSessionId,
                        storageId = newStorageId,
                        createdAt = now(),
                    ),
                    replacingStorageId = media.storageId,
                )
                // Runs after the new copy is saved, so a failed save leaves the old record and
                // file in place.
                removeDraftProtectedMedia(marker, media.storageId)
                rewritten = rewritten.replace(marker, replacement)
            }
        return rewritten
    }

    // One private directory per signed-in user, named by a truncated SHA-256 of the user id.
    private val draftProtectedMediaDirectory: File by lazy {
        val owner = api.currentUserIdForStorage() ?: "signed_out"
        val partition = MessageDigest.getInstance("SHA-256")
            .digest(owner.toByteArray(Charsets.UTF_8))
            .take(16)
            .joinToString("") { "%02x".format(it) }
        File(
            appContext.noBackupFilesDir,
            "codex-draft-protected-media/$partition",
        ).also { directory ->
            check(directory.mkdirs() || directory.isDirectory)
            // Clear access for everyone, then grant it back to the owner alone.
            check(directory.setReadable(false, false))
            check(directory.setReadable(true, true))
            check(directory.setWritable(false, false))
            check(directory.setWritable(true, true))
        }
    }

    private suspend fun rememberDraftProtectedMedia(
        marker: String,
        media: DraftProtectedMedia,
        replacingStorageId: String,
    ) = draftProtectedMediaMutex.withLock {
        withContext(Dispatchers.IO) {
            pruneDraftProtectedMediaLocked()
            val prefs = atomicCreatePrefs
            val existing = prefs.all.keys.filter { it.startsWith("media.") }
                .filterNot { it == "media.$replacingStorageId" }
            val existingBytes = existing.sumOf { key ->
                File(draftProtectedMediaDirectory, key.removePrefix("media.")).length()
            }
            // Strictly less: with a limit of 5 and 4 records, the fifth is accepted.
            check(existing.size < maximumProtectedDraftRecords) {
                "protected draft media queue is full"
            }
            check(existingBytes + media.bytes.size <= maximumProtectedDraftBytes) {
                "protected draft media storage limit exceeded"
            }
            // Write to a staging file first, then rename into place.
            val staging = File(draftProtectedMediaDirectory, ".${media.storageId}.staging")
            val destination = File(draftProtectedMediaDirectory, media.storageId)
            try {
                staging.writeBytes(media.bytes)
                check(staging.setReadable(false, false))
                check(staging.setReadable(true, true))
                check(staging.setWritable(false, false))
                check(staging.setWritable(true, true))
                // Permissions are narrowed before the rename, so the final name never holds a
                // widely readable file.
                check(staging.renameTo(destination))
                val record = JSONObject()
                    .put("marker", marker)
                    .put("filename", media.filename)
                    .put("mimeType", media.mimeType)
                    .put("sessionId", media.sessionId)
                    .put("createdAt", media.createdAt)
                check(prefs.edit()
                    .putString("media.${media.storageId}", record.toString())
                    .commit())
            } catch (error: Exception) {
                // Removing both files keeps a failed write from leaving a file with no stored
                // record.
                staging.delete()
                destination.delete()
                throw error
            }
        }
        // The in-memory map changes only after disk and prefs both succeed, still under the lock.
        draftProtectedMedia[marker] = media
    }

}
