/*
 * Keeps an on-disk cache of byte blobs keyed by origin for one account at a time, with an
 * index.json that lists the entries. selectAccount must run first: it loads the saved index once
 * and hands out a Ticket, and every method that takes a Ticket does nothing once the account
 * changes or the generation moves on. Writes go to a temp file that is atomically moved into
 * place, and publish then swaps in the new entry and rewrites the index. prune runs on most calls
 * to drop expired, damaged, over-budget and unreferenced files.
 */
package com.belmevo.app.data.local

import com.google.gson.Gson
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID

/**
 * maxBytes is both the limit for a single blob and the budget for the total size of all entries,
 * which prune enforces.
 */
class MediaFileCache(
    private val root: File,
    private val maxBytes: Long = 200 * 1024 * 1024L,
    private val now: () -> Long = System::currentTimeMillis,
) {
    data class Entry(
        val id: String,
        val origin: String,
        val filename: String,
        val mimeType: String,
        val source: String,
        val size: Long,
        val storedAt: Long,
        val expiresAt: Long,
        val metadata: String?,
    )

    // A ticket is only valid while its account and generation still match the cache.
    data class Ticket(val account: String, val generation: Long)

    private val gson = Gson()
    private var account: String? = null
    /**
     * A null epoch on either side counts as matching, so a caller without an epoch keeps the
     * current cache.
     */
    private var accountEpoch: Long? = null
    private var initialized = false
    private var generation = 0L
    private val entries = mutableListOf<Entry>()

    @Synchronized
    fun selectAccount(value: String?, epoch: Long? = null): Ticket? {
        if (!initialized) {
            initialized = true
            // A missing or unparsable index gives null, so the cache starts with no account and no
            // entries.
            val saved = runCatching { gson.fromJson(File(root, "index.json").readText(), Index::class.java) }.getOrNull()
            account = saved?.account
            saved?.entries
                ?.filter { runCatching { it.id.matches(Regex("[a-f0-9]{64}")) && it.origin.isNotEmpty() && it.size >= 0 }.getOrDefault(false) }
                ?.let(entries::addAll)
        }
        // A null account always takes the wipe path. Example: saved account "a" with epoch 3,
        // called with ("a", 5), does not match and wipes; ("a", null) keeps the entries and sets
        // accountEpoch to null.
        if (value == account && value != null && (epoch == null || accountEpoch == null || epoch == accountEpoch)) {
            accountEpoch = epoch
            prune()
            return ticket()
        }
        // Different account or epoch: wipe everything and invalidate old tickets.
        generation += 1
        if (root.exists() && root.deleteRecursively().not()) error("cache_clear_failed")
        entries.clear()
        account = value
        accountEpoch = epoch
        prune()
        return ticket()
    }

    @Synchronized
    fun ticket(): Ticket? = account?.let { Ticket(it, generation) }

    /**
     * Data-class equality compares account and generation, so tickets issued before a wipe or
     * clear never match again.
     */
    private fun current(ticket: Ticket) = ticket == ticket()

    @Synchronized
    fun snapshot(ticket: Ticket) = if (!current(ticket)) emptyList() else { prune(); entries.sortedByDescending { it.storedAt } }

    data class Content(val entry: Entry, val bytes: ByteArray)

    @Synchronized
    fun read(ticket: Ticket, origin: String): Content? {
        if (!current(ticket)) return null
        prune()
        val entry = entries.find { it.origin == origin } ?: return null
        return Content(entry, dataFile(entry.id).readBytes())
    }

    fun save(ticket: Ticket, origin: String, filename: String, mimeType: String, source: String, bytes: ByteArray, metadata: String? = null): Boolean {
        synchronized(this) {
            // The size check happens before any disk write, so an oversize blob leaves no file
            // behind.
            if (!current(ticket) || bytes.size > maxBytes) return false
            val id = newFileId(origin)
            root.mkdirs()
            atomicWrite(dataFile(id), bytes)
            val stored = now()
            // Example: stored at 1,000 ms gives expiresAt 1,000 + 259,200,000.
            publish(Entry(id, origin, filename, mimeType, source, bytes.size.toLong(), stored, stored + MAX_AGE_MS, metadata))
            return true
        }
    }

    @Synchronized
    fun lookup(ticket: Ticket, origin: String): Pair<Entry, File>? {
        if (!current(ticket)) return null
        prune(); val entry = entries.find { it.origin == origin } ?: return null
        return entry to dataFile(entry.id)
    }

    @Synchronized
    fun adopt(ticket: Ticket, origin: String, filename: String, mimeType: String, source: String, staged: File, metadata: String): File? {
        // The staged file is moved, not copied, so the caller loses it on success.
        if (!current(ticket) || !staged.isFile || staged.length() > maxBytes) return null
        root.mkdirs()
        val id = newFileId(origin); val target = dataFile(id)
        // Clearing all permission bits and then granting owner-only read and write leaves the file
        // private to the process owner.
        staged.setReadable(false, false); staged.setWritable(false, false)
        check(staged.setReadable(true, true) && staged.setWritable(true, true))
        // ATOMIC_MOVE throws if the staged file is on a different filesystem from root.
        Files.move(staged.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        val stored = now()
        publish(Entry(id, origin, filename, mimeType, source, target.length(), stored, stored + MAX_AGE_MS, metadata))
        return target
    }

    /**
     * The random UUID gives each save for the same origin a new file name, so the old blob becomes
     * unreferenced and prune removes it.
     */
    private fun newFileId(origin: String) = MessageDigest.getInstance("SHA-256").digest((origin + '\u001F' + UUID.randomUUID()).toByteArray()).joinToString("") { "%02x".format(it) }

    private fun publish(entry: Entry) {
        // A copy is kept so a failed index write can restore the list exactly.
        val previous = entries.toList()
        entries.removeAll { it.origin == entry.origin }
        entries.add(entry)
        try {
            persist()
        } catch (e: Exception) {
            // Roll back the in-memory list and drop the orphaned data file.
            entries.clear(); entries.addAll(previous); dataFile(entry.id).delete(); throw e
        }
        // Runs after the new entry is indexed, so it may evict older entries to fit the budget and
        // deletes the replaced entry's file.
        prune()
    }

    @Synchronized
    fun delete(ticket: Ticket, id: String) {
        if (!current(ticket)) return
        val entry = entries.find { it.id == id } ?: return
        val file = dataFile(entry.id)
        if (file.exists() && file.delete().not()) error("cache_delete_failed")
        entries.remove(entry)
        persist()
    }

    @Synchronized
    fun clear(ticket: Ticket) {
        if (!current(ticket)) return
        generation += 1
        if (root.exists() && root.deleteRecursively().not()) error("cache_clear_failed")
        entries.clear()
        persist()
    }

    private fun dataFile(id: String) = File(root, "$id.data")

    // Drops expired or damaged entries, evicts the oldest ones above maxBytes and removes stray files.
    private fun prune() {
        var changed = false
        entries.filter { entry -> now() >= entry.expiresAt || entry.size < 0 || !dataFile(entry.id).isFile || dataFile(entry.id).length() != entry.size }.forEach {
            if (dataFile(it.id).exists() && dataFile(it.id).delete().not()) error("cache_delete_failed")
            entries.remove(it); changed = true
        }
        var total = entries.sumOf { it.size }
        // Evicts oldest first. Example: maxBytes 100 with entries of 60 (older) and 50 bytes gives
        // a total of 110, so the 60-byte entry goes and the total drops to 50.
        entries.sortedBy { it.storedAt }.forEach {
            if (total <= maxBytes) return@forEach
            if (dataFile(it.id).delete().not()) error("cache_delete_failed")
            entries.remove(it); total -= it.size; changed = true
        }
        // Leftover .tmp files and the data files of replaced entries are not in this set, so they
        // get deleted.
        val referenced = entries.map { "${it.id}.data" }.toSet() + "index.json"
        root.listFiles()?.filter { it.name !in referenced && it.isFile }?.forEach { if (it.delete().not()) error("cache_delete_failed") }
        if (changed) persist()
    }

    private fun persist() {
        root.mkdirs()
        atomicWrite(File(root, "index.json"), gson.toJson(Index(account, entries)).toByteArray())
    }

    private fun atomicWrite(file: File, bytes: ByteArray) {
        // After a successful move the temp file no longer exists, so the finally delete only
        // matters when an earlier step throws.
        val temp = File(root, file.name + ".tmp")
        try {
            temp.writeBytes(bytes)
            temp.setReadable(false, false); temp.setWritable(false, false)
            check(temp.setReadable(true, true) && temp.setWritable(true, true))
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally { temp.delete() }
    }

    private data class Index(val account: String?, val entries: List<Entry>)

    companion object {
        /**
         * 72 hours in milliseconds, which is 259,200,000.
         */
        const val MAX_AGE_MS = 72 * 60 * 60 * 1000L
    }
}
