/*
 * Keeps a queue of outgoing messages for each account and engine pair in
 * EncryptedSharedPreferences, one JSON-encoded Record per key, and copies each record's attachment
 * files into a per-scope directory under noBackupFilesDir. Every public method first takes the
 * monitor for its scope from locks, so calls for one scope run one at a time while other scopes
 * proceed in parallel. enqueue and records prune expired entries before reading. enqueue then
 * stages attachments in a hidden directory, checks count and byte limits, renames the staging
 * directory into place and commits the record. Each scope's preferences store is created once and
 * cached, and for codex its creation also moves an older plaintext queue into it.
 */
package com.belmevo.app.data.crypto

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

/**
 * Account- and engine-scoped encrypted queue of pending E2E sends,
 * with their attachments copied into no-backup storage.
 */
@Singleton
class E2EPendingSendStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Limits apply per scope: 100 records, 50 MiB of encoded JSON plus attachment bytes, and seven
     * days before a record can expire.
     */
    companion object {
        private const val MAX_RECORDS = 100
        private const val MAX_BYTES = 50L * 1024L * 1024L
        private const val MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L
    }

    /**
     * After enqueue, attachmentPaths holds absolute paths inside the scope's attachment directory;
     * deliveryState is compared below against "unconfirmed" and "failedRetryable".
     */
    data class Record(
        val id: String,
        val blockId: String,
        val sessionId: String,
        val cwd: String,
        val text: String,
        val createdAt: Long = System.currentTimeMillis(),
        val attachmentPaths: List<String> = emptyList(),
        val deliveryState: String? = null,
        val checkAgainAvailable: Boolean = false,
        val canonicalEntryFloor: Int? = null
    )

    /** Outcome of [enqueue]. */
    sealed interface EnqueueResult {
        data object Stored : EnqueueResult
        data object QueueFull : EnqueueResult
        data object StorageUnavailable : EnqueueResult
    }

    private val masterKey by lazy {
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
    }
    /**
     * stores caches one preferences instance per scope string and locks holds one monitor per
     * scope; neither map ever drops entries.
     */
    private val stores = ConcurrentHashMap<String, SharedPreferences>()
    private val locks = ConcurrentHashMap<String, Any>()

    fun enqueue(
        accountId: String,
        engine: String,
        record: Record,
        attachmentSources: List<File> = emptyList()
    ): EnqueueResult {
        // scope() runs outside the try below, so a blank account id or an unknown engine throws to
        // the caller instead of returning a result.
        val lock = locks.getOrPut(scope(accountId, engine)) { Any() }
        synchronized(lock) {
            val prefs = preferences(accountId, engine)
            // Pruning runs before the count check, so old records that are dropped free up slots
            // for this enqueue.
            pruneExpiredLocked(prefs, accountId, engine)
            var existing = recordsLocked(prefs)
            // A repeated id returns Stored and leaves the existing record and its files as they
            // are.
            if (existing.any { it.id == record.id }) return EnqueueResult.Stored
            var discard: Record? = null
            // Example: a codex queue holds 100 records, and one of them is eight days old,
            // unconfirmed, and has no check-again. That record is chosen, left out of the byte
            // total, and removed in the same commit as the new record.
            if (existing.size >= MAX_RECORDS) {
                if (engine != "codex") return EnqueueResult.QueueFull
                // A full codex queue makes room by dropping its oldest stale unconfirmed record.
                discard = existing
                    .filter {
                        it.createdAt < System.currentTimeMillis() - MAX_AGE_MS &&
                            it.deliveryState == "unconfirmed" && !it.checkAgainAvailable
                    }
                    .minByOrNull { it.createdAt }
                    ?: return EnqueueResult.QueueFull
                existing = existing.filterNot { it.id == discard?.id }
            }
            val attachmentRoot = attachmentRoot(accountId, engine)
            // The dot-prefixed staging directory is cleared first, so files left by an earlier
            // failed attempt cannot mix with this copy.
            val staging = File(attachmentRoot, ".${record.id}.staging")
            val directory = File(attachmentRoot, record.id)
            staging.deleteRecursively()
            val storedPaths = mutableListOf<String>()
            try {
                if (attachmentSources.isNotEmpty()) {
                    // A failing check or require throws, and the catch below turns that into
                    // StorageUnavailable after removing staging.
                    check(staging.mkdirs() || staging.isDirectory)
                    check(staging.setReadable(false, false)); check(staging.setReadable(true, true))
                    check(staging.setWritable(false, false)); check(staging.setWritable(true, true))
                    attachmentSources.forEachIndexed { index, source ->
                        require(source.isFile) { "pending attachment is unavailable" }
                        // The index prefix keeps names unique when sources sanitize alike, e.g. "a
                        // b.png" and "a?b.png" become "0-a_b.png" and "1-a_b.png".
                        val target = File(staging, "$index-${safeName(source.name)}")
                        source.inputStream().use { input -> target.outputStream().use { input.copyTo(it) } }
                        check(target.setReadable(false, false)); check(target.setReadable(true, true))
                        check(target.setWritable(false, false)); check(target.setWritable(true, true))
                        storedPaths += target.absolutePath
                    }
                }
                val stored = record.copy(attachmentPaths = storedPaths)
                val encoded = encode(stored)
                // Other records are measured by their JSON size plus their files on disk. The new
                // record is measured from its encoding with staging paths plus the source file
                // lengths.
                val retained = existing.filterNot { it.id == record.id }.sumOf { recordBytes(it) }
                if (retained + encoded.toByteArray().size + attachmentSources.sumOf { it.length() } > MAX_BYTES) {
                    staging.deleteRecursively()
                    return EnqueueResult.QueueFull
                }
                // Any directory left over for this id is removed so the renamed staging directory
                // takes its place.
                if (directory.exists()) directory.deleteRecursively()
                // With no attachments, staging was never created, so no rename happens and no
                // directory exists for the record.
                if (staging.exists() && !staging.renameTo(directory)) {
                    staging.deleteRecursively()
                    return EnqueueResult.StorageUnavailable
                }
                // The paths are rewritten from staging to the final directory and keep their file
                // names.
                val finalPaths = storedPaths.map { File(directory, File(it).name).absolutePath }
                val committed = stored.copy(attachmentPaths = finalPaths)
                val edit = prefs.edit().putString(record.id, encode(committed))
                discard?.let { edit.remove(it.id) }
                // The discarded record's files are deleted only after the commit succeeds, so a
                // failed write leaves that record whole.
                if (edit.commit()) {
                    discard?.id?.let { File(attachmentRoot(accountId, engine), it).deleteRecursively() }
                    return EnqueueResult.Stored
                }
                directory.deleteRecursively()
                return EnqueueResult.StorageUnavailable
            } catch (e: Exception) {
                staging.deleteRecursively()
                return EnqueueResult.StorageUnavailable
            }
        }
    }

    /**
     * Records are returned oldest first by createdAt.
     */
    fun records(accountId: String, engine: String): List<Record> {
        val lock = locks.getOrPut(scope(accountId, engine)) { Any() }
        synchronized(lock) {
            val prefs = preferences(accountId, engine)
            pruneExpiredLocked(prefs, accountId, engine)
            return recordsLocked(prefs).sortedBy { it.createdAt }
        }
    }

    /**
     * No pruning happens here. The method returns false when the id is absent or its value fails
     * to decode, and all other fields are kept.
     */
    fun updateDeliveryState(
        accountId: String,
        engine: String,
        id: String,
        deliveryState: String,
        checkAgainAvailable: Boolean
    ): Boolean {
        val lock = locks.getOrPut(scope(accountId, engine)) { Any() }
        synchronized(lock) {
            val prefs = preferences(accountId, engine)
            val raw = prefs.getString(id, null) ?: return false
            val current = decode(raw) ?: return false
            return prefs.edit()
                .putString(id, encode(current.copy(deliveryState = deliveryState, checkAgainAvailable = checkAgainAvailable)))
                .commit()
        }
    }

    fun remove(accountId: String, engine: String, id: String): Boolean {
        val lock = locks.getOrPut(scope(accountId, engine)) { Any() }
        synchronized(lock) {
            val removed = preferences(accountId, engine).edit().remove(id).commit()
            // Files are deleted only when the preferences commit reports success.
            if (removed) File(attachmentRoot(accountId, engine), id).deleteRecursively()
            return removed
        }
    }

    fun clear(accountId: String, engine: String) {
        val lock = locks.getOrPut(scope(accountId, engine)) { Any() }
        synchronized(lock) {
            // If the commit fails, check throws and the attachment files stay in place.
            check(preferences(accountId, engine).edit().clear().commit())
            attachmentRoot(accountId, engine).deleteRecursively()
        }
    }

    private fun preferences(accountId: String, engine: String): SharedPreferences {
        val scope = scope(accountId, engine)
        // computeIfAbsent runs creation and migration at most once per scope. If creation throws,
        // nothing is cached and the next call tries again.
        return stores.computeIfAbsent(scope) {
            val preferences = EncryptedSharedPreferences.create(
                context,
                "e2e_pending_${digest(scope)}",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            // Move any plaintext codex queue into the encrypted store.
            if (engine == "codex") {
                val legacy = context.getSharedPreferences("codex_pending_sends_$accountId", Context.MODE_PRIVATE)
                if (legacy.all.isNotEmpty()) {
                    val edit = preferences.edit()
                    // Only String values are copied, because records are stored as JSON strings.
                    // The legacy file is cleared only after the encrypted commit succeeds.
                    legacy.all.forEach { (key, value) -> (value as? String)?.let { edit.putString(key, it) } }
                    check(edit.commit()) { "secure pending-send migration failed" }
                    check(legacy.edit().clear().commit()) { "plaintext pending-send cleanup failed" }
                }
            }
            preferences
        }
    }

    private fun pruneExpiredLocked(prefs: SharedPreferences, accountId: String, engine: String) {
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        val expired = recordsLocked(prefs).filter {
            // Records for pi and records in failedRetryable never expire. For codex, an old
            // unconfirmed record with no check-again and no attachments is already in its kept
            // form, so it is not rewritten each time.
            engine != "pi" && it.createdAt < cutoff && it.deliveryState != "failedRetryable" &&
                (engine != "codex" || it.deliveryState != "unconfirmed" || it.checkAgainAvailable || it.attachmentPaths.isNotEmpty())
        }
        if (expired.isEmpty()) return
        val edit = prefs.edit()
        // Codex keeps expired records as bare unconfirmed entries; other engines drop them.
        if (engine == "codex") expired.forEach {
            edit.putString(
                it.id,
                encode(it.copy(attachmentPaths = emptyList(), deliveryState = "unconfirmed", checkAgainAvailable = false))
            )
        } else expired.forEach { edit.remove(it.id) }
        // Attachment directories go only after the commit succeeds.
        if (edit.commit()) {
            expired.forEach { File(attachmentRoot(accountId, engine), it.id).deleteRecursively() }
        }
    }

    /**
     * Values that are not strings or fail to decode are skipped without an error.
     */
    private fun recordsLocked(prefs: SharedPreferences): List<Record> =
        prefs.all.values.mapNotNull { (it as? String)?.let(::decode) }

    /**
     * File.length() returns 0 for a missing file, so lost attachments add nothing to the total.
     */
    private fun recordBytes(record: Record): Long = encode(record).toByteArray().size +
        record.attachmentPaths.sumOf { File(it).length() }

    private fun encode(record: Record): String = JSONObject()
        .put("id", record.id)
        .put("blockId", record.blockId)
        .put("sessionId", record.sessionId)
        .put("cwd", record.cwd)
        .put("text", record.text)
        .put("createdAt", record.createdAt)
        .put("attachmentPaths", JSONArray(record.attachmentPaths))
        .also { json ->
            record.deliveryState?.let { json.put("deliveryState", it) }
            // checkAgainAvailable is always written, while deliveryState and canonicalEntryFloor
            // are left out when null.
            json.put("checkAgainAvailable", record.checkAgainAvailable)
            record.canonicalEntryFloor?.let { json.put("canonicalEntryFloor", it) }
        }
        .toString()

    /**
     * Any parse failure, including a blank id, yields null. The intentId and bubbleId keys serve
     * as fallbacks. A missing createdAt becomes 0, which makes the record old enough to expire.
     */
    private fun decode(raw: String): Record? = runCatching {
        val json = JSONObject(raw)
        val attachments = json.optJSONArray("attachmentPaths") ?: JSONArray()
        Record(
            id = json.optString("id").ifBlank { json.optString("intentId") }.also { require(it.isNotBlank()) },
            blockId = json.optString("blockId").ifBlank { json.optString("bubbleId") },
            sessionId = json.getString("sessionId"),
            cwd = json.getString("cwd"),
            text = json.getString("text"),
            createdAt = json.optLong("createdAt", 0L),
            attachmentPaths = List(attachments.length()) { attachments.getString(it) },
            deliveryState = json.optString("deliveryState").takeIf { it.isNotBlank() },
            checkAgainAvailable = json.optBoolean("checkAgainAvailable", false),
            canonicalEntryFloor = if (json.has("canonicalEntryFloor")) json.optInt("canonicalEntryFloor") else null
        )
    }.getOrNull()

    /**
     * The directory is created on demand, and every call sets it to owner-only read and write.
     */
    private fun attachmentRoot(accountId: String, engine: String): File =
        File(context.noBackupFilesDir, "e2e-pending/${digest(scope(accountId, engine))}").apply { if (!exists()) mkdirs() }
            .also {
                it.setReadable(false, false); it.setReadable(true, true)
                it.setWritable(false, false); it.setWritable(true, true)
            }

    private fun scope(accountId: String, engine: String): String {
        // Records for a blank account id or an engine outside the fixed set throw
        // IllegalArgumentException.
        require(accountId.isNotBlank()) { "account id required" }
        require(engine in setOf("cc", "codex", "cursor", "kimi", "opencode", "antigravity", "dsh", "pi")) { "unsupported engine" }
        // The NUL separator keeps an account id ending in an engine-like suffix from producing the
        // same scope as a different pair.
        return accountId + "\u0000" + engine
    }

    /**
     * The first 16 bytes of SHA-256 give 32 hex characters. These name the preferences file and
     * the directory, so the account id does not appear in file names.
     */
    private fun digest(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .take(16)
        .joinToString("") { "%02x".format(it) }

    /**
     * For example, "my photo.jpg" becomes "my_photo.jpg". Names are cut to 120 characters, and an
     * empty name becomes "attachment.bin".
     */
    private fun safeName(value: String) =
        value.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120).ifBlank { "attachment.bin" }
}
