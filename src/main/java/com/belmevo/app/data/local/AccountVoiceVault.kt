/*
 * Keeps voice recordings per account: audio and JSON metadata sit in a directory named by the
 * SHA-256 hex of the owner string, and every file write goes through one synchronized helper that
 * writes a partial file, moves it over the live name and bumps a revision counter that observers
 * collect through changes. Marker files shape the state: an ".erased" sibling of the account
 * directory blocks writes and listing, and an "<id>.deleted" tombstone hides a recording and stops
 * it being saved again. Each metadata document pairs a recording with its owner, ingest source,
 * surface and a receipt fingerprint, which pending and acknowledge compare. Recordings in the
 * older shared folder are first quarantined as JSON, then recoverLegacy moves each one into a
 * single account.
 */
package com.belmevo.app.data.local

import android.content.Context
import com.google.gson.Gson
import com.belmevo.app.data.model.VoiceRecording
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Durable, per-account copy of signed-in voice recordings.
 *
 * Artifacts live under no-backup private storage.  Metadata is account-owned,
 * the receipt is added only when a recording is acknowledged, and live
 * audio/metadata entries are replaced atomically through a partial file.
 */
@Singleton
class AccountVoiceVault(
    private val storageRoot: File,
    private val legacyRoot: File,
) {
    private val gson = Gson()
    /**
     * Increments once per successful write, so collectors see a new value after each replaced
     * file, not for deletions.
     */
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()

    @Inject
    constructor(@ApplicationContext context: Context) : this(
        context.noBackupFilesDir,
        File(context.filesDir, "voice_recordings"),
    )

    fun directory(owner: String): File =
        File(storageRoot, "account_voice/${digest(owner.encodeToByteArray())}")

    /**
     * The marker sits beside the account directory rather than inside it, so eraseAccount's
     * recursive delete leaves it in place; no method here deletes it.
     */
    private fun erased(owner: String): File =
        File(directory(owner).parentFile, "${directory(owner).name}.erased")

    @Synchronized
    fun eraseAccount(owner: String) {
        write(erased(owner), byteArrayOf(1))
        // If the recursive delete fails partway, check throws, but the marker is already written,
        // so the account still reads as erased.
        check(!directory(owner).exists() || directory(owner).deleteRecursively())
    }

    /**
     * Ownership is purely positional: the audio file must sit directly in this owner's hashed
     * directory.
     */
    fun owns(owner: String, record: VoiceRecording): Boolean =
        File(record.audioPath).parentFile == directory(owner)

    private fun metadata(owner: String, id: String): File {
        // Rejects any id that is not a UUID before it is used in a file name, so callers of
        // metadata fail with IllegalArgumentException on bad ids.
        require(runCatching { UUID.fromString(id) }.isSuccess)
        return File(directory(owner), "$id.json")
    }

    private fun deleted(owner: String, id: String): File = File(directory(owner), "$id.deleted")

    private fun write(file: File, bytes: ByteArray) = synchronized(this) {
        // Creates the parent on first use; check throws if mkdirs fails.
        if (!file.parentFile!!.isDirectory) check(file.parentFile!!.mkdirs())
        val partial = File(file.parentFile, "${file.name}.partial")
        try {
            // Write content and sync it to disk before the rename
            partial.outputStream().use { output ->
                output.write(bytes)
                // Flushes the bytes to the device before the move, so the live name never points
                // at unsynced content.
                output.fd.sync()
            }
            // Atomic rename over the live entry
            Files.move(
                partial.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            // Reached only when the move succeeded; a thrown move leaves the old entry and the
            // revision unchanged.
            revision.value += 1
        } finally {
            // After a successful move the partial no longer exists, so this only cleans up after a
            // failure.
            partial.delete()
        }
    }

    @Synchronized
    fun writeAudio(owner: String, id: String, bytes: ByteArray): String {
        check(!erased(owner).exists())
        require(bytes.isNotEmpty())
        // Called only for its UUID validation of id.
        metadata(owner, id)
        val file = File(directory(owner), "$id.wav")
        write(file, bytes)
        return file.absolutePath
    }

    @Synchronized
    fun save(owner: String, record: VoiceRecording, source: String? = null, surface: String? = null) {
        require(owns(owner, record))
        // Erased accounts and tombstoned ids return silently instead of throwing, so late saves
        // after erase or remove are dropped.
        if (erased(owner).exists()) return
        if (deleted(owner, record.id).exists()) return
        val file = metadata(owner, record.id)
        // A document naming a different owner is treated as absent, so it gets overwritten rather
        // than merged.
        val current = read(file)?.takeIf { it.owner == owner }
        // Skips the write, and the revision bump, when nothing would change; for example an equal
        // record with source null keeps a stored "chat" source and writes nothing.
        if (current?.recording == record && (source == null || current?.source == source)
            && (surface == null || current?.surface == surface)) return
        val recording = record
        // Precedence is argument, then stored value, then "home"; the receipt is always carried
        // over from the stored document.
        val ingestSource = source ?: current?.source ?: "home"
        val ingestSurface = surface ?: current?.surface
        write(file, gson.toJson(Document(owner, recording, current?.receipt, ingestSource, ingestSurface)).encodeToByteArray())
    }

    private fun read(file: File): Document? = if (file.exists())
        gson.fromJson(file.readText(), Document::class.java) else null

    @Synchronized
    fun records(owner: String): List<VoiceRecording> {
        if (erased(owner).exists()) return emptyList()
        val directory = directory(owner)
        // Metadata entries survive only if they name this owner and have no tombstone.
        val saved = directory.listFiles().orEmpty().filter { it.extension == "json" }.mapNotNull { file ->
            read(file)?.takeIf { it.owner == owner && !deleted(owner, it.recording.id).exists() }?.recording
        }
        val known = saved.map { it.id }.toSet()
        // Non-empty audio with no matching metadata is still listed, built from its file name and
        // modification time.
        val orphaned = directory.listFiles().orEmpty()
            .filter { it.extension == "wav" && it.nameWithoutExtension !in known && it.length() > 0
                && !deleted(owner, it.nameWithoutExtension).exists() }
            .map { file ->
                VoiceRecording(file.nameWithoutExtension, file.absolutePath,
                    timestamp = file.lastModified())
            }
        return (saved + orphaned).sortedByDescending { it.timestamp }
    }

    @Synchronized
    fun isDeleted(owner: String, id: String): Boolean {
        metadata(owner, id)
        return deleted(owner, id).exists()
    }

    /** The clip's audio kept in this account's vault, or null when it is absent or deleted. */
    @Synchronized
    fun localFile(owner: String, id: String): File? {
        if (erased(owner).exists() || isDeleted(owner, id)) return null
        val path = read(metadata(owner, id))?.takeIf { it.owner == owner }?.recording?.audioPath
        // Falls back to "<id>.wav" in the account directory when no metadata is stored; an empty
        // or missing file gives null.
        return (path?.let(::File) ?: File(directory(owner), "$id.wav")).takeIf { it.isFile && it.length() > 0 }
    }

    @Synchronized
    fun source(owner: String, id: String): String = read(metadata(owner, id))?.source ?: "home"

    @Synchronized
    fun surface(owner: String, id: String): String? = read(metadata(owner, id))?.surface

    fun fingerprint(record: VoiceRecording): String =
        digest((record.transcript + "\u0000" + record.targetSessionKey.orEmpty()).encodeToByteArray())

    @Synchronized
    fun pending(owner: String, record: VoiceRecording): Boolean {
        if (deleted(owner, record.id).exists()) return false
        val document = read(metadata(owner, record.id))
        // True when no document exists or the stored receipt differs, so editing the transcript
        // after acknowledgement makes it pending again.
        return document?.receipt != fingerprint(record)
    }

    @Synchronized
    fun acknowledge(owner: String, record: VoiceRecording) {
        if (erased(owner).exists()) return
        val file = metadata(owner, record.id)
        // With no stored document a fresh one is built with source "home", and only then is
        // ownership required.
        val base = read(file) ?: Document(owner, record).also { require(owns(owner, record)) }
        if (base.owner != owner || deleted(owner, record.id).exists()) return
        write(file, gson.toJson(base.copy(receipt = fingerprint(record))).encodeToByteArray())
    }

    @Synchronized
    fun remove(owner: String, id: String) {
        // Tombstone first so a torn deletion still reads as deleted.
        val file = metadata(owner, id)
        write(deleted(owner, id), byteArrayOf(1))
        read(file)?.let { document ->
            val recording: VoiceRecording? = document.recording
            if (recording != null && owns(owner, recording)) {
                val owned = File(recording.audioPath)
                if (owned.exists()) check(owned.delete())
            }
        }
        // Also removes the default audio name, which covers orphaned audio without metadata.
        val audio = File(directory(owner), "$id.wav")
        if (audio.exists()) check(audio.delete())
        if (file.exists()) check(file.delete())
    }

    fun hasLegacy(): Boolean = legacyRoot.listFiles().orEmpty().any {
        it.extension == "wav" && it.length() > 0
    }

    fun archiveKnownRows(rows: List<VoiceRecording>) = synchronized(this) {
        val accounts = File(storageRoot, "account_voice").canonicalFile
        rows.forEach { row ->
            val parent = File(row.audioPath).parentFile ?: return@forEach
            // Only rows whose audio lies directly inside an account_voice hash directory qualify;
            // canonical paths compare the real location.
            if (parent.canonicalFile.parentFile != accounts) return@forEach
            // The owner comes from the metadata beside the audio, and save then refreshes that
            // document with the row.
            read(File(parent, "${row.id}.json"))?.takeIf { owns(it.owner, row) }?.let {
                save(it.owner, row)
            }
        }
    }

    @Synchronized
    fun quarantineLegacy(rows: List<VoiceRecording>) {
        // Only rows whose audio is directly in the legacy folder get a quarantine JSON, keyed by
        // row id.
        rows.filter { File(it.audioPath).parentFile == legacyRoot }.forEach { row ->
            write(File(storageRoot, "voice_legacy/${row.id}.json"),
                gson.toJson(row).encodeToByteArray())
        }
    }

    @Synchronized
    fun recoverLegacy(owner: String) {
        legacyRoot.listFiles().orEmpty()
            .filter { it.extension == "wav" && it.length() > 0 }
            .forEach { source ->
                val id = source.nameWithoutExtension
                val legacyMetadata = File(storageRoot, "voice_legacy/$id.json")
                // Without quarantined metadata the recording is rebuilt from the file name and
                // modification time.
                val base = if (legacyMetadata.exists()) gson.fromJson(
                    legacyMetadata.readText(), VoiceRecording::class.java
                ) else VoiceRecording(id, source.absolutePath, timestamp = source.lastModified())
                // The migrated copy is marked unsent with no session key; writeAudio throws if the
                // account is erased or the id is not a UUID, stopping the loop before the source
                // is deleted.
                val migrated = base.copy(audioPath = writeAudio(owner, id, source.readBytes()),
                    sendStatus = "unsent", targetSessionKey = null)
                save(owner, migrated)
                check(source.delete())
                legacyMetadata.delete()
            }
    }

    @Synchronized
    fun saveCloud(owner: String, json: String) {
        if (erased(owner).exists()) return
        write(File(directory(owner), "cloud-cache"), json.encodeToByteArray())
    }

    @Synchronized
    fun loadCloud(owner: String): String? = File(directory(owner), "cloud-cache")
        .takeIf(File::exists)?.readText()

    private data class Document(
        val owner: String,
        val recording: VoiceRecording,
        val receipt: String? = null,
        val source: String = "home",
        val surface: String? = null,
    )

    companion object {
        // Each byte becomes two lowercase hex digits, so a digest is always 64 characters.
        fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
