package com.belmevo.app.ui.cc

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * File-backed store for outgoing prompts that have not been sent yet (or may be
 * retried). Records and any binary attachment payloads are scoped per account
 * under the outbox root.
 *
 * Layout on disk:
 * ```
 *   <root>/
 *     <sha256(account) prefix>/            # one directory per account
 *       records.json                       # JSON array of [CCOutboxRecord]
 *       <recordId>-<index>.bin             # attachment binary payloads
 *       <recordId>-<index>.bin             # ...
 * ```
 *
 * Every operation that reads or writes the index runs under a single lock so
 * the view stays consistent with disk under concurrent access.
 */
class CCOutboxStore(
    private val root: File,
) {
    /**
     * This lock is per instance. Only callers that share one instance, such as the one from get(),
     * are serialized against each other.
     */
    private val lock = Any()

    /**
     * Persist a new outbox record plus its attachment bytes. If a record for the
     * same session and block already exists, that record is returned instead.
     * Returns null when the record could not be persisted.
     */
    fun enqueue(
        account: String,
        sessionId: String,
        cwd: String,
        blockId: String,
        content: String,
        displayContent: String,
        attachments: List<Triple<String, String, ByteArray>>,
        recordId: String = UUID.randomUUID().toString(),
        nowMs: Long = System.currentTimeMillis(),
        waitingSinceMs: Long? = null,
        computerId: String? = null,
    ): CCOutboxRecord? = synchronized(lock) {
        val dir = accountDir(account)
        if (!dir.exists() && !dir.mkdirs()) return null
        // Deduplicates by session and block, not by recordId. A repeat enqueue returns the stored
        // record, even with a different recordId, and writes no attachment files.
        val current = loadOrNull(account) ?: return null
        val existing = current.firstOrNull { it.sessionId == sessionId && it.blockId == blockId }
        if (existing != null) return existing
        val locals = mutableListOf<CCOutboxAttachment>()
        try {
            attachments.forEachIndexed { idx, (filename, mediaType, bytes) ->
                val filePath = "$recordId-$idx.bin"
                File(dir, filePath).writeBytes(bytes)
                locals.add(
                    CCOutboxAttachment(
                        id = "$recordId-$idx",
                        filename = filename,
                        mediaType = mediaType,
                        localFile = filePath,
                    ),
                )
            }
        } catch (e: Exception) {
            // Deletes the payload files already written, so a failed write leaves no stray .bin
            // files in the account directory.
            locals.forEach { File(dir, it.localFile).delete() }
            return null
        }
        val record = CCOutboxRecord(
            id = recordId,
            sessionId = sessionId,
            cwd = cwd,
            blockId = blockId,
            content = content,
            displayContent = displayContent,
            attachments = locals,
            createdAtMs = nowMs,
            waitingSinceMs = waitingSinceMs,
            computerId = computerId,
        )
        // Reloads the index under the lock before appending. If the index cannot be read or saved,
        // the new payload files are removed so disk and index stay in step.
        val latest = loadOrNull(account)
        if (latest == null || !save(account, latest + record)) {
            locals.forEach { File(dir, it.localFile).delete() }
            return null
        }
        record
    }

    /** Return every persisted record of [sessionId] in createdAtMs ascending order. */
    fun records(account: String, sessionId: String): List<CCOutboxRecord> = synchronized(lock) {
        // sortedBy is stable, so records with equal createdAtMs keep their index order.
        load(account).filter { it.sessionId == sessionId }.sortedBy { it.createdAtMs }
    }

    /** Find a record by session and id, or null when no such record exists. */
    fun record(account: String, sessionId: String, recordId: String): CCOutboxRecord? = synchronized(lock) {
        load(account).firstOrNull { it.sessionId == sessionId && it.id == recordId }
    }

    /**
     * Read the binary attachment payloads for [record] from disk. Returns null
     * when any attachment file is missing or unreadable.
     */
    fun attachmentBytes(account: String, record: CCOutboxRecord): List<ByteArray>? = synchronized(lock) {
        val dir = accountDir(account)
        val bytes = ArrayList<ByteArray>(record.attachments.size)
        for (attachment in record.attachments) {
            val file = File(dir, attachment.localFile)
            // All or nothing: one missing or unreadable file fails the whole call. A returned list
            // always lines up with record.attachments by index.
            if (!file.isFile) return@synchronized null
            val blob = try {
                file.readBytes()
            } catch (e: Exception) {
                return@synchronized null
            }
            bytes.add(blob)
        }
        bytes
    }

    /** The on-disk location of an attachment's bytes, without reading them. */
    fun attachmentFile(account: String, attachment: CCOutboxAttachment): File =
        File(accountDir(account), attachment.localFile)

    /** Stamp [recordId] as dispatched at [nowMs] and clear the failure and waiting markers. */
    fun markDispatched(
        account: String,
        sessionId: String,
        recordId: String,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean =
        mutate(account, sessionId, recordId) {
            it.copy(dispatchedAtMs = nowMs, failureReason = null, waitingSinceMs = null)
        }

    /** Mark [recordId] as failed with [reason]. The record itself is kept. */
    fun markFailed(account: String, sessionId: String, recordId: String, reason: CCOutboxFailureReason): Boolean =
        mutate(account, sessionId, recordId) {
            it.copy(dispatchedAtMs = null, failureReason = reason.raw, waitingSinceMs = null)
        }

    /** Mark [recordId] as waiting, keeping an earlier waiting start if there is one. */
    fun markWaiting(
        account: String,
        sessionId: String,
        recordId: String,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean =
        mutate(account, sessionId, recordId) {
            // The elvis keeps an existing waiting start, so calling this again does not restart
            // the waiting clock.
            it.copy(dispatchedAtMs = null, failureReason = null, waitingSinceMs = it.waitingSinceMs ?: nowMs)
        }

    /** Clear the dispatched, failed and waiting markers so the record can be sent again. */
    fun resetForRetry(account: String, sessionId: String, recordId: String): Boolean =
        mutate(account, sessionId, recordId) {
            it.copy(dispatchedAtMs = null, failureReason = null, waitingSinceMs = null)
        }

    /** Move every record of session [from] matching one of [recordIds] to session [to]. */
    fun migrateRecords(account: String, from: String, to: String, recordIds: Set<String>): Boolean =
        synchronized(lock) {
            val records = loadOrNull(account) ?: return@synchronized false
            // Returns true without rewriting the index when nothing matches.
            if (records.none { it.sessionId == from && it.id in recordIds }) return@synchronized true
            save(
                account,
                records.map { if (it.sessionId == from && it.id in recordIds) it.copy(sessionId = to) else it },
            )
        }

    /** Remove a record and its persisted attachment bytes. No-op if absent. */
    fun remove(account: String, sessionId: String, recordId: String) = synchronized(lock) {
        val records = loadOrNull(account) ?: return@synchronized
        val toRemove = records.filter { it.sessionId == sessionId && it.id == recordId }
        // Attachment files are deleted only after the shrunken index is saved. If the save fails,
        // the record keeps its files.
        if (toRemove.isNotEmpty() && save(account, records - toRemove.toSet())) {
            val dir = accountDir(account)
            for (attachment in toRemove.flatMap { it.attachments }) {
                File(dir, attachment.localFile).delete()
            }
        }
    }

    /** Drop every record and attachment file under [root]. */
    fun wipe(): Boolean = synchronized(lock) {
        // Deleting root leaves this instance usable. enqueue recreates the account directory
        // through mkdirs.
        root.deleteRecursively()
    }

    private fun mutate(
        account: String,
        sessionId: String,
        recordId: String,
        transform: (CCOutboxRecord) -> CCOutboxRecord,
    ): Boolean = synchronized(lock) {
        val records = loadOrNull(account) ?: return@synchronized false
        val idx = records.indexOfFirst { it.sessionId == sessionId && it.id == recordId }
        // Returns false when no record matches. Otherwise it returns the result of the save.
        if (idx < 0) return@synchronized false
        val list = records.toMutableList()
        list[idx] = transform(list[idx])
        save(account, list)
    }

    private fun accountDir(account: String): File = File(root, sha(account))
    private fun indexFile(account: String): File = File(accountDir(account), "records.json")

    private fun load(account: String): List<CCOutboxRecord> = loadOrNull(account) ?: emptyList()

    /** Reads the index; null when it exists but cannot be read. */
    private fun loadOrNull(account: String): List<CCOutboxRecord>? {
        val idx = indexFile(account)
        if (!idx.isFile) return emptyList()
        return try {
            val array = JSONArray(idx.readText())
            (0 until array.length()).mapNotNull { decode(array.optJSONObject(it)) }
        } catch (e: IOException) {
            // An unreadable index yields null, so writers leave it untouched.
            null
        } catch (e: Exception) {
            // An unparseable index reads as empty, since its records cannot be recovered. The
            // next save then writes only the records passed to it.
            emptyList()
        }
    }

    private fun save(account: String, records: List<CCOutboxRecord>): Boolean {
        val idx = indexFile(account)
        return try {
            // An empty list deletes the index instead of writing "[]". A missing file already
            // loads as an empty list.
            if (records.isEmpty()) {
                idx.delete()
                return true
            }
            idx.parentFile?.mkdirs()
            val json = JSONArray().apply { records.forEach { put(encode(it)) } }
            // Write to a temp file and rename; fall back to a direct write if the rename fails.
            val tmp = File(idx.parentFile, "records.json.tmp")
            tmp.writeText(json.toString())
            // The temp file sits in the same directory as the index, so a successful rename
            // replaces the index in one step.
            if (!tmp.renameTo(idx)) {
                idx.writeText(json.toString())
                tmp.delete()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun encode(record: CCOutboxRecord): JSONObject = JSONObject().apply {
        put("id", record.id)
        put("sessionId", record.sessionId)
        put("cwd", record.cwd)
        put("blockId", record.blockId)
        put("content", record.content)
        put("displayContent", record.displayContent)
        put("createdAtMs", record.createdAtMs)
        // Null optional fields are left out of the JSON. decode uses has() to turn an absent key
        // back into null.
        record.dispatchedAtMs?.let { put("dispatchedAtMs", it) }
        record.failureReason?.let { put("failureReason", it) }
        record.waitingSinceMs?.let { put("waitingSinceMs", it) }
        record.computerId?.let { put("computerId", it) }
        val attachments = JSONArray()
        record.attachments.forEach { attachment ->
            attachments.put(
                JSONObject().apply {
                    put("id", attachment.id)
                    put("filename", attachment.filename)
                    put("mediaType", attachment.mediaType)
                    put("localFile", attachment.localFile)
                },
            )
        }
        put("attachments", attachments)
    }

    private fun decode(json: JSONObject?): CCOutboxRecord? {
        val o = json ?: return null
        val attArray = o.optJSONArray("attachments") ?: JSONArray()
        return CCOutboxRecord(
            id = o.optString("id").ifEmpty { return null },
            sessionId = o.optString("sessionId"),
            cwd = o.optString("cwd"),
            blockId = o.optString("blockId").ifEmpty { return null },
            content = o.optString("content"),
            displayContent = o.optString("displayContent"),
            attachments = (0 until attArray.length()).mapNotNull { i ->
                val j = attArray.optJSONObject(i) ?: return@mapNotNull null
                val localFile = j.optString("localFile")
                // Attachment entries without a localFile are dropped, since there would be no
                // payload to read.
                if (localFile.isEmpty()) return@mapNotNull null
                CCOutboxAttachment(
                    id = j.optString("id"),
                    filename = j.optString("filename"),
                    mediaType = j.optString("mediaType"),
                    localFile = localFile,
                )
            },
            createdAtMs = o.optLong("createdAtMs"),
            dispatchedAtMs = if (o.has("dispatchedAtMs")) o.optLong("dispatchedAtMs") else null,
            failureReason = if (o.has("failureReason")) o.optString("failureReason") else null,
            waitingSinceMs = if (o.has("waitingSinceMs")) o.optLong("waitingSinceMs") else null,
            computerId = if (o.has("computerId")) o.optString("computerId") else null,
        )
    }

    /** First 32 hex characters of the SHA-256 digest of [value]. */
    private fun sha(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each digest byte becomes two hex characters, so 32 characters cover the first 16 of the
        // 32 digest bytes. The account string itself never appears in a path.
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    companion object {
        /** Process-wide cached store. */
        @Volatile private var shared: CCOutboxStore? = null

        fun get(context: Context): CCOutboxStore {
            // Double-checked locking. The @Volatile field makes the published instance visible to
            // other threads without taking the lock.
            return shared ?: synchronized(this) {
                // Only the application context is used, so the cached store holds no reference to
                // a shorter-lived context.
                shared ?: CCOutboxStore(File(context.applicationContext.filesDir, "cc-outbox")).also { shared = it }
            }
        }

        /** Wipe all persisted outbox data of the cached store. */
        fun wipe(context: Context): Boolean {
            val store = get(context)
            return store.wipe()
        }
    }
}
