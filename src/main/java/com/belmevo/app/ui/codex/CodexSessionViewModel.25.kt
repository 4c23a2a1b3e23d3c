package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CodexSessionViewModel(
    private val maximumProtectedDraftAgeMs: Long,
) : ViewModel() {

    private companion object {
        val atomicCreatePreferencesLock = Any()

        // Preference key prefix for protected draft media entries; the rest of the key is the storage id.
        private const val ATOMIC_CREATE_MEDIA_PREFIX = "media."
    }

    private val draftProtectedMedia = mutableMapOf<String, DraftProtectedMedia>()
    private val draftProtectedMediaMutex = Mutex()

    private suspend fun loadDraftProtectedMedia() = draftProtectedMediaMutex.withLock {
        val knownMarkers = draftProtectedMedia.keys.toSet()
        val loaded = withContext(Dispatchers.IO) {
            // Runs first, so expired or fileless entries never load.
            pruneDraftProtectedMediaLocked()
            val values = mutableMapOf<String, DraftProtectedMedia>()
            for ((key, rawValue) in getAtomicCreatePrefs().all) {
                if (!key.startsWith(ATOMIC_CREATE_MEDIA_PREFIX) || rawValue !is String) continue
                val storageId = key.substring(ATOMIC_CREATE_MEDIA_PREFIX.length)
                val source = runCatching { JSONObject(rawValue) }.getOrNull()
                val marker = source?.optString("marker").orEmpty()
                val createdAt = source?.optLong("createdAt", 0L) ?: 0L
                val currentFile = File(getDraftProtectedMediaDirectory(), storageId)
                if (
                    source == null ||
                        marker.isEmpty() ||
                        !currentFile.isFile
                ) {
                    currentFile.delete()
                    getAtomicCreatePrefs().edit().remove(key).apply()
                    continue
                }
                // Entries already in memory win. The marker snapshot is taken before the disk
                // read.
                if (marker in knownMarkers) continue
                val bytes = runCatching { currentFile.readBytes() }.getOrNull()
                // Only the preference entry is removed here; the next prune deletes the file
                // because no entry names it.
                if (bytes == null) {
                    getAtomicCreatePrefs().edit().remove(key).apply()
                    continue
                }
                values[marker] = DraftProtectedMedia(
                    bytes = bytes,
                    filename = source.optString("filename", "attachment.bin"),
                    mimeType = source.optString("mimeType", "application/octet-stream"),
                    sessionId = source.optString("sessionId"),
                    storageId = storageId,
                    createdAtMillis = createdAt,
                )
            }
            values
        }
        draftProtectedMedia.putAll(loaded)
    }

    private suspend fun removeDraftProtectedMedia(marker: String, storageId: String): DraftProtectedMedia? {
        return draftProtectedMediaMutex.withLock {
            withContext(Dispatchers.IO) {
                File(getDraftProtectedMediaDirectory(), storageId).delete()
                // commit, not apply, so the entry is written before the lock is released.
                getAtomicCreatePrefs().edit().remove(ATOMIC_CREATE_MEDIA_PREFIX + storageId).commit()
            }
            draftProtectedMedia.remove(marker)
        }
    }

    /**
     * The caller must hold draftProtectedMediaMutex.
     */
    private fun pruneDraftProtectedMediaLocked() {
        // Entries created before the cutoff are dropped. For example, now 10,000 and a max age of
        // 3,000 give a cutoff of 7,000, so createdAt 6,999 goes and 7,000 stays. A missing
        // createdAt reads as 0.
        val cutoff = now() - maximumProtectedDraftAgeMs
        val editor = getAtomicCreatePrefs().edit()
        var removedBlob = false
        for ((key, rawValue) in getAtomicCreatePrefs().all) {
            if (!key.startsWith(ATOMIC_CREATE_MEDIA_PREFIX)) continue
            val storageId = key.substring(ATOMIC_CREATE_MEDIA_PREFIX.length)
            val source = (rawValue as? String)?.let { runCatching { JSONObject(it) }.getOrNull() }
            val file = File(getDraftProtectedMediaDirectory(), storageId)
            if (
                source != null &&
                    source.optLong("createdAt", 0L) >= cutoff &&
                    file.isFile
            ) {
                continue
            }
            file.delete()
            editor.remove(key)
            removedBlob = true
        }
        // Read before the editor commits, so ids removed in the loop above still count as live
        // here; their files were already deleted in that loop.
        val liveStorageIds = getAtomicCreatePrefs().all.keys
            .filter { it.startsWith(ATOMIC_CREATE_MEDIA_PREFIX) }
            .map { it.substring(ATOMIC_CREATE_MEDIA_PREFIX.length) }
            .toSet()
        // Removes every ".staging" file and any file without a preference entry, including
        // directories.
        getDraftProtectedMediaDirectory().listFiles()?.forEach { file ->
            if (file.name.endsWith(".staging") || file.name !in liveStorageIds) {
                file.deleteRecursively()
            }
        }
        // Commits only when something was removed. A failed commit throws, so the load stops with
        // nothing added to memory.
        if (removedBlob && !editor.commit()) {
            throw IllegalStateException("protected draft media cleanup failed")
        }
    }

}
