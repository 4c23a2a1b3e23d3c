/*
 * Keeps per-session Grok transcript archives, sidebar session lists and outbox and sent attachment
 * bytes as files under one cache root, which configure or configureRoot must set before anything
 * is read or written. Transcript writes are enqueued on one daemon thread, which is the only
 * thread that touches the in-memory manifest and bucket caches. The load calls submit onto that
 * same thread and block, so a read sees every write queued before it. Each transcript write goes
 * through commit, which merges a turn list into position buckets, rewrites only changed buckets
 * and then the manifest; save and saveOlder follow it with a size-based eviction pass. Turns,
 * outbox entries and media go through org.json, with the same normalizing rules when writing and
 * when reading.
 */
package com.belmevo.app.data.local

import android.content.Context
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.ui.grok.GrokCachedSession
import com.belmevo.app.ui.grok.GrokCachedTurn
import com.belmevo.app.ui.grok.GrokHistoryAttachmentState
import com.belmevo.app.ui.grok.GrokHistoryRecoveryPolicy
import com.belmevo.app.ui.grok.GrokOutbox
import com.belmevo.app.ui.grok.GrokOutboxAttachment
import com.belmevo.app.ui.grok.GrokSendDeliveryPolicy
import com.belmevo.app.ui.grok.GrokWindowSnapshot
import java.io.File
import java.util.TreeMap
import java.util.TreeSet
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-disk cache of Grok Build transcript windows, kept in `getNoBackupFilesDir()`.
 *
 * A session's archive is one contiguous turn range `[start, end)` split into
 * fixed buckets of [BUCKET] turns on absolute transcript positions
 * (`stem.b<bucketStart>.json`), plus a manifest (`stem.i.json`) holding
 * `gen`, `start`, `end` and the bucket sizes. A legacy single-file `stem.json`
 * is migrated into this layout on first read.
 *
 * All disk work runs on a single-thread paper queue. [save] coalesces
 * snapshots per session: while a step is still pending, a snapshot that does
 * not start later replaces the pending one.
 */
object GrokTranscriptCache {
    /**
     * Turns per bucket file. A position p belongs to the bucket keyed bucketOf(p), so positions
     * 0..239 share key 0 and 480..719 share key 480, wherever the archive starts.
     */
    const val BUCKET = 240
    /**
     * evictToBudget trims the root's top-level files to this total, summed by File.length.
     * Manifests, bucket files and session-list files all count toward it; the outbox and sent
     * subdirectories do not, because only plain files are listed.
     */
    private const val BUDGET_BYTES = 67108864L
    private const val ENGINE = "grokbuild"
    /**
     * writeBucket must add this many characters to bytesSinceEviction before evictToBudget lists
     * and sorts the directory again, so not every commit pays for a full scan.
     */
    private const val EVICTION_SLACK_BYTES = 4194304L
    /**
     * How many buckets findNewest reads, counting down from the newest. A turn older than that
     * cannot be updated or moved.
     */
    private const val NEWEST_SEARCH = 4
    /**
     * Subdirectory names under the root for attachment bytes, one directory per account inside
     * each.
     */
    private const val OUTBOX = "outbox"
    private const val ROOT = "grok-transcript-cache"
    private const val SENT = "sent"
    /**
     * Limit for each account's sent directory, applied oldest-first by keepSentAttachments,
     * separately from BUDGET_BYTES.
     */
    private const val SENT_BUDGET_BYTES = 67108864L

    /**
     * Count of bucket files written by writeBucket. It only grows and is readable from outside.
     */
    @Volatile
    var bucketWrites: Long = 0L
        private set

    /**
     * Sum of the string lengths of the encoded buckets, so it counts characters, not UTF-8 bytes.
     */
    @Volatile
    var bytesWritten: Long = 0L
        private set

    /**
     * Incremented on the caller's thread by invalidate, updateTurn, moveTurn and wipe before they
     * enqueue, so it counts requests that bypass save, not completed writes.
     */
    @Volatile
    var outsideWrites: Long = 0L
        private set

    /**
     * While this is null, stemFor and the outbox and session helpers return null and every
     * transcript operation does nothing. It is volatile so configure's unlocked check sees a root
     * set on another thread.
     */
    @Volatile
    private var rootDir: File? = null

    /**
     * This one thread serializes all disk work. It is the only thread that reads or changes
     * indexes and bucketCache, which are plain unsynchronized maps, and as a daemon it does not
     * keep the process alive.
     */
    private val paperQueue: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "grok-paper-cache").apply { isDaemon = true }
    }

    /**
     * Manifests keyed by stem. A present key with a null value records that the session has no
     * archive, which index returns without touching disk; an absent key means the session has not
     * been looked up yet.
     */
    private val indexes = HashMap<String, Index?>()

    /**
     * Access-ordered LRU of parsed buckets, keyed by bucket file name. Entries come only from
     * asStored reads and from writeBucket, and only asStored reads consult it, because the two
     * parse modes revive delivery state differently.
     */
    private val bucketCache = object : LinkedHashMap<String, Bucket>(32, 0.75f, true) {
        // Once a put makes the map hold 17 entries, the least recently accessed bucket is dropped,
        // so at most 16 stay.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bucket>?): Boolean = size > 16
    }

    /** At most one pending step per session; the queued write reads its latest snapshot. */
    private val pendingPapers = HashMap<Triple<String, String, String>, PendingPaper>()

    // Starts high so the first commit runs an eviction pass.
    private var bytesSinceEviction = Long.MAX_VALUE / 2

    fun configure(context: Context) {
        // Fast path without locking. The first configured root stays, so a later context is
        // ignored.
        if (rootDir != null) return
        synchronized(this) {
            if (rootDir == null) {
                // Uses the application context's no-backup directory, which Android leaves out of
                // backups, and creates the root if it is missing.
                rootDir = File(context.applicationContext.noBackupFilesDir, ROOT).apply { mkdirs() }
            }
        }
    }

    /**
     * Blocks until the queue reaches this read, so every earlier queued save is included. It
     * returns the newest contiguous run of readable buckets, or null when unconfigured, empty or
     * unreadable.
     */
    fun load(accountId: String, sessionId: String, sourceDeviceId: String = ""): GrokWindowSnapshot? =
        onQueue { stemFor(accountId, sessionId, sourceDeviceId)?.let(::readAll) }

    /** Bounded reopen read. Picks buckets newest-first until at least
     * [minRecords] turns and one user turn are loaded; `archiveStart` is the
     * lowest position of the run of bucket files still present below them.
     * null = nothing cached. */
    fun loadOpenWindow(
        accountId: String,
        sessionId: String,
        sourceDeviceId: String = "",
        minRecords: Int = 240,
    ): OpenWindow? = onQueue {
        val stem = stemFor(accountId, sessionId, sourceDeviceId) ?: return@onQueue null
        val idx = index(stem) ?: return@onQueue null
        if (idx.end <= idx.start) return@onQueue null
        val picked = ArrayList<Bucket>()
        // Starts at the bucket holding the last turn and steps down one bucket at a time.
        var key = bucketOf(idx.end - 1)
        var records = 0
        var newestRead = false
        // Continues while fewer than minRecords turns are loaded or no bucket so far held a user
        // turn. It stops early at the archive's first bucket or at an unreadable one. Example:
        // start 0, end 600, minRecords 240: bucket 480 gives 120 turns and bucket 240 gives 240
        // more; if either holds a user turn, the loop ends with key 0.
        while (key >= bucketOf(idx.start) && (records < minRecords || !newestRead)) {
            // asStored false bypasses the LRU, so each open parses the files afresh.
            val bucket = readBucket(stem, key, asStored = false) ?: break
            picked.add(bucket)
            records += bucket.turns.size
            if (!newestRead) {
                newestRead = bucket.turns.any { it.isUser || it.kind == "user" }
            }
            key -= BUCKET
        }
        if (picked.isEmpty()) return@onQueue null
        // Buckets were gathered newest-first; reversing them puts the turns in ascending position
        // order before flattening.
        picked.reverse()
        var archiveStart = picked.first().from
        // Below the picked buckets this checks only that the files exist, not that they parse. In
        // the example above bucket 0 exists, so archiveStart becomes 0 while the snapshot starts
        // at 240.
        while (key >= bucketOf(idx.start) && File(rootDir, bucketName(stem, key)).exists()) {
            // maxOf clamps to the recorded start when that start lies inside the lowest bucket; a
            // start of 300 gives 300, not 240.
            archiveStart = maxOf(idx.start, key)
            key -= BUCKET
        }
        // gen lets a caller tell whether later range reads still come from the same archive,
        // because commit and rebuildIndex give each new archive a fresh UUID.
        OpenWindow(
            snapshot = GrokWindowSnapshot(picked.first().from, picked.flatMap { it.turns }),
            archiveStart = archiveStart,
            gen = idx.gen,
        )
    }

    /** `[lo, hi)` read assembled across the buckets the range spans. Every
     * bucket must be readable and the range inside the recorded extent, else
     * null. */
    fun loadRange(accountId: String, sessionId: String, sourceDeviceId: String, lo: Int, hi: Int): GrokWindowSnapshot? = onQueue {
        val stem = stemFor(accountId, sessionId, sourceDeviceId) ?: return@onQueue null
        val idx = index(stem) ?: return@onQueue null
        // Rejects empty or reversed ranges and any range reaching outside the manifest's [start,
        // end).
        if (lo >= hi || lo < idx.start || hi > idx.end) return@onQueue null
        val turns = ArrayList<GrokCachedTurn>(hi - lo)
        // Visits each bucket key from the one holding lo up to the last key below hi, keeping only
        // positions inside the range. Example: lo 250, hi 500: bucket 240 yields 250..479 and
        // bucket 480 yields 480..499, 250 turns in all.
        var key = bucketOf(lo)
        while (key < hi) {
            val bucket = readBucket(stem, key, asStored = false) ?: return@onQueue null
            bucket.turns.forEachIndexed { i, turn ->
                val pos = bucket.from + i
                if (pos in lo until hi) turns.add(turn)
            }
            key += BUCKET
        }
        // A bucket shorter than the manifest claims leaves a gap. The read then fails instead of
        // returning a shifted window.
        if (turns.size != hi - lo) return@onQueue null
        GrokWindowSnapshot(startIndex = lo, turns = turns)
    }

    /** Current archive generation for a session, or null. */
    fun archiveGen(accountId: String, sessionId: String, sourceDeviceId: String = ""): String? = onQueue {
        val stem = stemFor(accountId, sessionId, sourceDeviceId) ?: return@onQueue null
        // Because the lookup goes through index, it may migrate a legacy file or rebuild a
        // manifest as a side effect.
        index(stem)?.gen
    }

    /** Runs [block] on the paper queue and waits; any failure yields null. */
    private fun <T> onQueue(block: () -> T?): T? =
        try {
            // runCatching turns exceptions from block into null, and the outer catch covers
            // rejection or interruption of the wait. Code already running on the paper thread must
            // not call this, since the single thread would wait on itself.
            paperQueue.submit(Callable { runCatching(block).getOrNull() }).get()
        } catch (_: Throwable) {
            null
        }

    /**
     * Produces the {startIndex, turns} object form that every bucket file uses and
     * decodeCachedSnapshot reads back.
     */
    fun encodeSnapshot(snapshot: GrokWindowSnapshot): String {
        val turns = JSONArray().apply { snapshot.turns.forEach { put(it.toJson()) } }
        return JSONObject()
            .put("startIndex", snapshot.startIndex)
            .put("turns", turns)
            .toString()
    }

    /**
     * Decode a recorded snapshot. A bare turn array decodes as a window
     * starting at 0. Returns null when the text cannot be parsed.
     */
    fun decodeCachedSnapshot(raw: String, asStored: Boolean = false): GrokWindowSnapshot? =
        try {
            val t = raw.trim()
            // Only a leading '[' selects the bare-array form; anything else must parse as an
            // object.
            if (t.startsWith("[")) {
                GrokWindowSnapshot(startIndex = 0, turns = parseTurns(JSONArray(t), asStored))
            } else {
                // A missing startIndex reads as 0 and a missing turns array as an empty window.
                // parseTurns drops unparseable turns one by one instead of failing the whole
                // snapshot.
                val o = JSONObject(t)
                GrokWindowSnapshot(
                    startIndex = o.optInt("startIndex", 0),
                    turns = parseTurns(o.optJSONArray("turns") ?: JSONArray(), asStored),
                )
            }
        } catch (_: Throwable) {
            null
        }

    /**
     * Mutable holder: save may swap the snapshot after the step is queued, and the step writes
     * whatever it holds when it runs.
     */
    private class PendingPaper(var snapshot: GrokWindowSnapshot)

    /** Stops coalescing into already queued steps, so later saves queue
     * behind whatever is enqueued next. */
    private fun sealPendingPapers() {
        synchronized(pendingPapers) {
            // Queued steps still run with their own snapshot; only the entries that let later
            // saves merge into them are removed. A save issued after an invalidate, turn update,
            // move, older-page save or wipe therefore cannot be written by a step that runs before
            // that operation.
            pendingPapers.clear()
        }
    }

    /** Record the current window snapshot off the caller's thread. A snapshot
     * that does not start later than the pending one replaces it; otherwise
     * it is queued as a new step. */
    fun save(accountId: String, sessionId: String, snapshot: GrokWindowSnapshot, sourceDeviceId: String = "") {
        // Coalescing is per account, session and source device.
        val key = Triple(accountId, sessionId, sourceDeviceId)
        val mine = PendingPaper(snapshot)
        synchronized(pendingPapers) {
            val existing = pendingPapers[key]
            if (existing != null) {
                // Example: the pending step holds startIndex 100. A new snapshot at 100 or 80
                // replaces it in place and nothing new is queued. A snapshot at 120 leaves the old
                // step to write its own snapshot and queues a second step after it.
                if (snapshot.startIndex <= existing.snapshot.startIndex) {
                    existing.snapshot = snapshot
                    return
                }
                // Removing the entry stops further merging into the older step, which still runs.
                pendingPapers.remove(key)
            }
            pendingPapers[key] = mine
            // The step is enqueued while the lock is held, so map insertion and queue order cannot
            // interleave with another save for the same key.
            paperQueue.execute {
                val latest = synchronized(pendingPapers) {
                    // The entry is removed only if it still belongs to this step, because a later
                    // save may have replaced it. After removal, new saves queue a fresh step
                    // instead of changing a snapshot that is already being written.
                    if (pendingPapers[key] === mine) pendingPapers.remove(key)
                    // Read under the lock, so the last replacement made before removal is the one
                    // written.
                    mine.snapshot
                }
                try {
                    val stem = stemFor(accountId, sessionId, sourceDeviceId)
                    // commit with truncation makes the archive end where this snapshot ends.
                    // Eviction is considered only when something was written, and any failure is
                    // dropped silently.
                    if (stem != null && commit(stem, latest.startIndex, latest.turns)) {
                        evictToBudget()
                    }
                } catch (_: Throwable) {
                }
            }
        }
    }

    /** Record an older history page. Skipped when it is not contiguous with
     * what the archive already holds. */
    fun saveOlder(accountId: String, sessionId: String, snapshot: GrokWindowSnapshot, sourceDeviceId: String = "") {
        // Sealed first, so a later window save cannot be merged into a step that runs before this
        // page.
        sealPendingPapers()
        paperQueue.execute {
            try {
                val stem = stemFor(accountId, sessionId, sourceDeviceId)
                // With truncate false the archive keeps its end, and a page with a gap to the
                // stored range is ignored. Example: archive [240, 600) and a page at 0 with 240
                // turns end exactly at 240, so bucket 0 is written and start becomes 0.
                if (stem != null && commit(stem, snapshot.startIndex, snapshot.turns, truncate = false)) {
                    evictToBudget()
                }
            } catch (_: Throwable) {
            }
        }
    }

    /** Drop a session's cached archive. */
    fun invalidate(accountId: String, sessionId: String, sourceDeviceId: String = "") {
        outsideWrites += 1L
        sealPendingPapers()
        // Deletion happens on the queue. A load submitted afterwards finds no archive, because
        // deleteArchive caches a null manifest.
        paperQueue.execute {
            try {
                stemFor(accountId, sessionId, sourceDeviceId)?.let(::deleteArchive)
            } catch (_: Throwable) {
            }
        }
    }

    /** Bump a session's disk mtime so eviction's oldest-first order tracks
     * last use, not last write. */
    fun touch(accountId: String, sessionId: String, sourceDeviceId: String = "") {
        paperQueue.execute {
            stemFor(accountId, sessionId, sourceDeviceId)?.let { stem ->
                val now = System.currentTimeMillis()
                val manifest = java.io.File(rootDir, indexName(stem))
                // Only the manifest and the newest bucket get the new modification time. Older
                // buckets keep theirs and remain earlier in eviction order.
                if (manifest.exists()) manifest.setLastModified(now)
                // Reads the in-memory manifest directly instead of going through index, so for a
                // session not yet loaded only the manifest file is touched.
                val tail = indexes[stem]
                if (tail != null && tail.end > tail.start) {
                    java.io.File(rootDir, bucketName(stem, bucketOf(tail.end - 1))).setLastModified(now)
                }
            }
        }
    }

    internal fun save(accountId: String, sessionId: String, turns: List<GrokCachedTurn>) {
        // Shortcut with the default empty source device and a window starting at position 0.
        save(accountId, sessionId, GrokWindowSnapshot(0, turns))
    }

    /** Rewrite one turn, found among the newest buckets, with [transform]. */
    internal fun updateTurn(
        accountId: String,
        sessionId: String,
        sourceDeviceId: String,
        turnId: String,
        transform: (GrokCachedTurn) -> GrokCachedTurn,
    ) {
        outsideWrites += 1L
        sealPendingPapers()
        paperQueue.execute {
            try {
                val stem = stemFor(accountId, sessionId, sourceDeviceId)
                if (stem != null) {
                    // A turn older than the searched buckets is left unchanged.
                    val found = findNewest(stem, turnId)
                    if (found != null) {
                        val (key, bucket, pos) = found
                        val turns = bucket.turns.toMutableList()
                        turns[pos] = transform(turns[pos])
                        // Only this bucket file is rewritten. The manifest stays as it is because
                        // the turn count is unchanged, and the written bucket replaces the cached
                        // parse in the LRU.
                        writeBucket(stem, key, Bucket(bucket.from, turns))
                    }
                }
            } catch (_: Throwable) {
            }
        }
    }

    /** Append a turn from one session's archive to the end of another's,
     * unless the target already holds it. The source is left unchanged. */
    fun moveTurn(accountId: String, fromSessionId: String, toSessionId: String, sourceDeviceId: String, turnId: String) {
        outsideWrites += 1L
        sealPendingPapers()
        paperQueue.execute {
            try {
                val fromStem = stemFor(accountId, fromSessionId, sourceDeviceId)
                // The target stem is resolved only after the source resolved; both are null before
                // configure.
                val toStem = if (fromStem != null) stemFor(accountId, toSessionId, sourceDeviceId) else null
                if (fromStem != null && toStem != null) {
                    val found = findNewest(fromStem, turnId)
                    if (found != null) {
                        val (_, bucket, pos) = found
                        // Skipped when the turn id already appears in the target's newest buckets,
                        // so repeating a move does not duplicate the turn.
                        if (findNewest(toStem, turnId) == null) {
                            // An empty or missing target archive puts the turn at position 0;
                            // otherwise it goes at the target's end. Writing at the end is
                            // contiguous, so commit extends the archive instead of replacing it.
                            // Example: target [0, 37) gets the turn at 37 and then ends at 38. No
                            // eviction pass follows.
                            val target = index(toStem)?.takeIf { it.end > it.start }
                            commit(toStem, target?.end ?: 0, listOf(bucket.turns[pos]))
                        }
                    }
                }
            } catch (_: Throwable) {
            }
        }
    }

    /** Searches the newest [NEWEST_SEARCH] buckets for [turnId]: (bucket key, bucket, index in bucket). */
    private fun findNewest(stem: String, turnId: String): Triple<Int, Bucket, Int>? {
        // Returns null at the archive's oldest bucket or at the first unreadable bucket, so a
        // missing newer file hides older ones from the search.
        val idx = index(stem) ?: return null
        if (idx.end <= idx.start) return null
        var key = bucketOf(idx.end - 1)
        for (i in 0 until NEWEST_SEARCH) {
            if (key < bucketOf(idx.start)) return null
            val bucket = readBucket(stem, key, asStored = true) ?: return null
            // pos indexes this bucket's list; it is not an absolute transcript position.
            val pos = bucket.turns.indexOfFirst { it.id == turnId }
            if (pos >= 0) return Triple(key, bucket, pos)
            key -= BUCKET
        }
        return null
    }

    /**
     * floorDiv rounds negatives down: 479 maps to 240, 480 to 480 and -1 to -240.
     */
    private fun bucketOf(position: Int): Int = Math.floorDiv(position, BUCKET) * BUCKET

    /**
     * Every file name starts with the stem: the manifest is stem.i.json, buckets are
     * stem.b<key>.json and the legacy file is stem.json.
     */
    private fun indexName(stem: String): String = "$stem.i.json"

    private fun bucketName(stem: String, key: Int): String = "$stem.b$key.json"

    private fun legacyName(stem: String): String = "$stem.json"

    /** The session's manifest: cached, else read from disk, else migrated
     * from the legacy file, else rebuilt from the bucket files found. */
    private fun index(stem: String): Index? {
        val root = rootDir ?: return null
        val file = File(root, indexName(stem))
        // A cached null always wins. A cached manifest is trusted only while its file still
        // exists, so one removed by eviction is reloaded or rebuilt.
        if (indexes.containsKey(stem)) {
            val cached = indexes[stem]
            if (cached == null || file.exists()) return cached
        }
        var loaded: Index? = null
        if (file.exists()) {
            // Any parse problem, such as a missing gen or a non-numeric bucket key, leaves loaded
            // null and falls through to migration or rebuild. The v and bucketSize fields that
            // writeIndex stores are not read.
            loaded = runCatching {
                val json = JSONObject(file.readText())
                val buckets = TreeMap<Int, Int>()
                json.optJSONObject("buckets")?.let { b ->
                    for (k in b.keys()) buckets[k.toInt()] = b.getInt(k)
                }
                Index(json.getString("gen"), json.getInt("start"), json.getInt("end"), buckets)
            }.getOrNull()
        }
        if (loaded == null) {
            // Migration is tried before rebuild. If neither finds anything, the null is cached
            // too, marking the session empty.
            loaded = migrateLegacy(stem) ?: rebuildIndex(stem)
        }
        indexes[stem] = loaded
        return loaded
    }

    private fun migrateLegacy(stem: String): Index? {
        val legacy = File(rootDir, legacyName(stem))
        if (!legacy.exists()) return null
        // Legacy turns are parsed with asStored true, the same mode commit uses for resident
        // buckets.
        val snapshot = decodeCachedSnapshot(legacy.readText(), asStored = true) ?: return null
        // Marks the session as empty so the commit starts a fresh archive.
        indexes[stem] = null
        // Because the entry set above is already present, commit's own index lookup returns null
        // instead of re-entering migration.
        commit(stem, snapshot.startIndex, snapshot.turns)
        val migrated = indexes[stem]
        // The legacy file is deleted only once a manifest exists on disk, so a failed commit
        // leaves it for the next attempt.
        if (migrated != null && File(rootDir, indexName(stem)).exists()) {
            legacy.delete()
        }
        return migrated
    }

    /** Rebuilds a manifest from the contiguous run of newest bucket files. */
    private fun rebuildIndex(stem: String): Index? {
        val root = rootDir ?: return null
        // Candidates are stem.b<int>.json. Names whose middle is not an integer, and .tmp files,
        // are skipped.
        val prefix = "$stem.b"
        val found = TreeMap<Int, Bucket>()
        for (file in root.listFiles() ?: emptyArray()) {
            val name = file.name
            if (name.startsWith(prefix) && name.endsWith(".json")) {
                val key = name.removePrefix(prefix).removeSuffix(".json").toIntOrNull() ?: continue
                readBucket(stem, key, asStored = true)?.let { found[key] = it }
            }
        }
        if (found.isEmpty()) return null
        val buckets = TreeMap<Int, Int>()
        var start = 0
        var end = -1
        // Walks from the newest key down, accepting each bucket whose end meets the previous
        // bucket's from. Example: bucket 480 with 100 turns sets end 580, and bucket 240 with 240
        // turns ends at 480 and joins. Bucket 0 with 200 turns ends at 200 and breaks the chain,
        // so the result is [240, 580).
        for ((key, bucket) in found.descendingMap()) {
            val bucketEnd = bucket.from + bucket.turns.size
            if (end < 0) {
                end = bucketEnd
            } else if (bucketEnd != start) {
                break
            }
            buckets[key] = bucket.turns.size
            start = bucket.from
        }
        // A rebuilt manifest gets a new gen and is written at once. Bucket files outside the chain
        // stay on disk, unlisted.
        val index = Index(UUID.randomUUID().toString(), start, end, buckets)
        writeIndex(stem, index)
        return index
    }

    private fun readBucket(stem: String, key: Int, asStored: Boolean): Bucket? {
        val name = bucketName(stem, key)
        // Only stored-mode reads use the LRU, since every cached entry was either parsed in that
        // mode or came from writeBucket.
        if (asStored) {
            bucketCache[name]?.let { return it }
        }
        val root = rootDir ?: return null
        val file = File(root, name)
        if (!file.exists()) return null
        // from is taken from the file's recorded startIndex, not from the key. A missing or
        // unparseable file gives null, which callers treat as a break in the archive.
        val snapshot = decodeCachedSnapshot(file.readText(), asStored) ?: return null
        val bucket = Bucket(snapshot.startIndex, snapshot.turns)
        if (asStored) {
            bucketCache[name] = bucket
        }
        return bucket
    }

    private fun writeBucket(stem: String, key: Int, bucket: Bucket) {
        val root = rootDir ?: return
        val name = bucketName(stem, key)
        val text = encodeSnapshot(GrokWindowSnapshot(bucket.from, bucket.turns))
        // Writes a .tmp sibling and renames it over the target, so the final name holds either the
        // old file or the new one whole. A failed rename makes check throw, ending the step.
        val tmp = File(root, "$name.tmp")
        tmp.writeText(text)
        check(tmp.renameTo(File(root, name)))
        // The in-memory bucket replaces any cached parse, so stored-mode reads see the write
        // without parsing again.
        bucketCache[name] = bucket
        bucketWrites += 1L
        bytesWritten += text.length.toLong()
        bytesSinceEviction += text.length.toLong()
    }

    private fun writeIndex(stem: String, index: Index) {
        val root = rootDir ?: return
        val buckets = JSONObject()
        // Bucket keys become JSON object keys as strings; index parses them back with toInt.
        for ((key, size) in index.buckets) {
            buckets.put(key.toString(), size)
        }
        val text = JSONObject()
            .put("v", 1)
            .put("gen", index.gen)
            .put("bucketSize", BUCKET)
            .put("start", index.start)
            .put("end", index.end)
            .put("buckets", buckets)
            .toString()
        // Same temp-and-rename pattern as writeBucket. The in-memory copy is updated only after
        // the rename succeeds.
        val tmp = File(root, indexName(stem) + ".tmp")
        tmp.writeText(text)
        check(tmp.renameTo(File(root, indexName(stem))))
        indexes[stem] = index
    }

    private fun deleteArchive(stem: String) {
        val root = rootDir ?: return
        val prefix = "$stem.b"
        for (file in root.listFiles() ?: emptyArray()) {
            if (file.name.startsWith(prefix) && file.name.endsWith(".json")) {
                bucketCache.remove(file.name)
                file.delete()
            }
        }
        File(root, indexName(stem)).delete()
        File(root, legacyName(stem)).delete()
        // Caching null makes index report no archive without reading disk again, until a commit
        // writes a new manifest.
        indexes[stem] = null
    }

    /**
     * Writes [turns] at absolute position [s0] into the buckets they cover.
     * With [truncate] the archive ends at the snapshot's end and a
     * non-contiguous snapshot replaces the archive; without it the archive
     * keeps its end and a non-contiguous snapshot is skipped. Returns whether
     * anything was written.
     */
    private fun commit(stem: String, s0: Int, turns: List<GrokCachedTurn>, truncate: Boolean = true): Boolean {
        // index may itself migrate or rebuild a manifest before the merge.
        var index = index(stem)
        // Ranges that just touch count as contiguous. Example: for archive [240, 600), s0 600 or a
        // snapshot ending at 240 passes, while s0 601 or a snapshot ending at 239 does not.
        if (index != null && (s0 > index.end || turns.size + s0 < index.start)) {
            if (!truncate) return false
            // With truncate, a disjoint snapshot replaces the whole archive, and the fresh index
            // below gives it a new gen.
            deleteArchive(stem)
            index = null
        }
        val s1 = turns.size + s0
        // Example: the archive ends at 600 and an older page covers [0, 240). Without truncate end
        // stays 600; with truncate it would become 240.
        val end = if (!truncate && index != null) maxOf(index.end, s1) else s1
        val fresh = index == null
        // A fresh archive starts empty at s0, so start below becomes s0.
        val idx = index ?: Index(UUID.randomUUID().toString(), s0, s0, TreeMap())
        var start = minOf(idx.start, s0)
        val keys = TreeSet<Int>()
        // Collects every bucket key the snapshot touches; an empty snapshot touches none.
        if (s1 > s0) {
            var key = bucketOf(s0)
            while (key <= bucketOf(s1 - 1)) {
                keys.add(key)
                key += BUCKET
            }
        }
        if (truncate) {
            // Also visits stored buckets that reach past the new end, so they get trimmed or
            // removed. Example: archive [0, 600) with buckets 0, 240 and 480 and a snapshot [300,
            // 400) visit keys 240 and 480. Bucket 240 becomes 240..299 from disk plus 300..399
            // from the snapshot, and bucket 480 comes out empty and is deleted.
            keys.addAll(idx.buckets.keys.filter { it + BUCKET > end })
        }
        var changed = false
        for (key in keys) {
            // Each visited bucket is rebuilt over [max(key, start), min(key + BUCKET, end)).
            val bucketEnd = minOf(key + BUCKET, end)
            val resident = idx.buckets.containsKey(key)
            val bucket = if (resident) readBucket(stem, key, asStored = true) else null
            // The archive then restarts at s0. Example: bucket 240 is unreadable and s0 is 300, so
            // buckets 0 and 240 are deleted, start becomes 300, and bucket 240 is rewritten from
            // 300.
            if (resident && bucket == null && maxOf(key, start) < s0) {
                // An unreadable bucket below the snapshot: drop it and everything older.
                for (older in idx.buckets.headMap(key, true).keys.toList()) {
                    File(rootDir, bucketName(stem, older)).delete()
                    bucketCache.remove(bucketName(stem, older))
                    idx.buckets.remove(older)
                }
                start = s0
            }
            val from = maxOf(key, start)
            val merged = ArrayList<GrokCachedTurn>(maxOf(0, bucketEnd - from))
            // Snapshot turns take precedence over stored ones. Outside the snapshot, turns come
            // from the stored bucket, and the first position it cannot supply ends this bucket
            // short.
            for (pos in from until bucketEnd) {
                if (pos in s0 until s1) {
                    merged.add(turns[pos - s0])
                } else {
                    if (bucket == null) break
                    // getOrNull also returns null for a negative offset, which occurs when the
                    // stored bucket starts after from.
                    merged.add(bucket.turns.getOrNull(pos - bucket.from) ?: break)
                }
            }
            // An empty result removes the bucket from the manifest and from disk; changed is set
            // only if it had been listed.
            if (merged.isEmpty()) {
                if (idx.buckets.remove(key) != null) {
                    File(rootDir, bucketName(stem, key)).delete()
                    bucketCache.remove(bucketName(stem, key))
                    changed = true
                }
            } else {
                // Rewrites only when the start or the content differs, comparing turn lists by
                // equality, so saving an unchanged window again writes no buckets.
                if (bucket == null || bucket.from != from || bucket.turns != merged) {
                    writeBucket(stem, key, Bucket(from, merged))
                    changed = true
                }
                // Sizes are recorded even when nothing was written, keeping the manifest in step
                // with the files.
                idx.buckets[key] = merged.size
            }
        }
        // A fresh archive always gets its manifest written, even with no turns. An existing one is
        // left untouched when no bucket and neither bound changed.
        if (!fresh && !changed && idx.start == start && idx.end == end) return false
        idx.start = start
        idx.end = end
        writeIndex(stem, idx)
        return true
    }

    /**
     * Assemble the turn range from its buckets, oldest to newest, stopping
     * at the first bucket that cannot be read below the newest.
     */
    private fun readAll(stem: String): GrokWindowSnapshot? {
        val idx = index(stem) ?: return null
        if (idx.end <= idx.start) return null
        val parts = ArrayList<Bucket>()
        // Gathers downward from the newest bucket and keeps only the contiguous newest run. An
        // unreadable newest bucket yields null even if older ones are fine.
        var key = bucketOf(idx.end - 1)
        while (key >= bucketOf(idx.start)) {
            val bucket = readBucket(stem, key, asStored = false) ?: break
            parts.add(bucket)
            key -= BUCKET
        }
        if (parts.isEmpty()) return null
        parts.reverse()
        // startIndex is the lowest gathered bucket's from, which lies above the manifest start
        // when the walk broke early.
        return GrokWindowSnapshot(startIndex = parts.first().from, turns = parts.flatMap { it.turns })
    }

    /** Oldest-first eviction of the cache root's files down to [BUDGET_BYTES],
     * run once at least [EVICTION_SLACK_BYTES] were written since the last pass. */
    private fun evictToBudget() {
        // The counter is reset before the scan, so the next pass waits for another
        // EVICTION_SLACK_BYTES of writes even if this one could not get under budget.
        if (bytesSinceEviction < EVICTION_SLACK_BYTES) return
        bytesSinceEviction = 0L
        // Only plain files in the root count, oldest modification time first, so files that touch
        // refreshed are deleted last.
        val files = (rootDir?.listFiles() ?: emptyArray()).filter { it.isFile }.sortedBy { it.lastModified() }
        var total = files.sumOf { it.length() }
        for (file in files) {
            if (total <= BUDGET_BYTES) return
            val size = file.length()
            // Size is subtracted and the LRU entry dropped only when the delete succeeds. A
            // deleted manifest or bucket is noticed later, when index or readBucket finds the file
            // gone.
            if (file.delete()) {
                total -= size
                bucketCache.remove(file.name)
            }
        }
    }

    internal fun configureRoot(dir: File) {
        synchronized(this) {
            // Unlike configure, this replaces any existing root.
            dir.mkdirs()
            rootDir = dir
        }
        try {
            // Clears the manifests and buckets cached for the old root on the paper thread and
            // waits, so later queued steps do not use stale entries. A failure of that wait is
            // ignored.
            paperQueue.submit(
                Runnable {
                    indexes.clear()
                    bucketCache.clear()
                },
            ).get()
        } catch (_: Throwable) {
        }
    }

    /** Deletes everything under the cache root and waits for it on the paper queue. */
    fun wipe() {
        outsideWrites += 1L
        sealPendingPapers()
        paperQueue.submit(
            Runnable {
                // Clearing, instead of caching nulls, makes the next lookup check disk again,
                // where nothing is left.
                indexes.clear()
                bucketCache.clear()
                // Deletes every entry under the root, including the outbox and sent directories.
                // Each entry has its own runCatching, so one failure does not stop the rest; the
                // caller blocks until the work is done.
                rootDir?.listFiles()?.forEach { entry -> runCatching { entry.deleteRecursively() } }
            },
        ).get()
    }

    // ---- outbox attachment bytes ----
    // The cache records an outbox attachment by its file path (`localPath`);
    // the bytes live under the cache root.
    private fun outboxDir(accountId: String): File? =
        rootDir?.let { root -> File(File(root, OUTBOX), accountId.replace("/", "_")) }

    /** Persist a picked attachment's bytes; the returned path is what the
     * cache records instead of the bytes (`localPath`). */
    fun writeOutboxAttachment(accountId: String, attachmentId: String, bytes: ByteArray): String? {
        // Runs on the caller's thread, not the paper queue. Returns null before configure or on
        // any I/O failure.
        val dir = outboxDir(accountId) ?: return null
        return try {
            dir.mkdirs()
            // Slashes in the id become underscores so the file stays directly inside the account's
            // outbox directory.
            val target = File(dir, attachmentId.replace("/", "_"))
            val tmp = File(dir, target.name + ".tmp")
            // Writing to a temp file and renaming means the final name never holds partial bytes.
            tmp.writeBytes(bytes)
            check(tmp.renameTo(target))
            target.absolutePath
        } catch (_: Throwable) {
            null
        }
    }

    /** The bytes behind a `localPath` reference, confined to the outbox dir. */
    fun readOutboxAttachment(accountId: String, path: String): ByteArray? {
        val file = File(path)
        val dir = outboxDir(accountId) ?: return null
        // Accepts only a regular file whose parent's absolute path equals this account's outbox
        // directory. A path from another account's outbox or from outside the cache yields null.
        return if (file.parentFile?.absolutePath == dir.absolutePath && file.isFile) {
            try {
                file.readBytes()
            } catch (_: Throwable) {
                null
            }
        } else {
            null
        }
    }

    // ---- sent attachment bytes ----

    private fun sentDir(accountId: String): File? =
        rootDir?.let { root -> File(File(root, SENT), accountId.replace("/", "_")) }

    /** Where an outbox reference lands once its turn is sent: the same file
     * name inside the `sent/` dir. Pure path math — null for a path the cache
     * does not own. */
    fun sentPath(accountId: String, outboxPath: String): String? {
        // Example: <root>/outbox/acc/a1 maps to <root>/sent/acc/a1, a path already in sent/acc
        // comes back unchanged, and anything else gives null.
        val file = File(outboxPath)
        val outbox = outboxDir(accountId) ?: return null
        val sent = sentDir(accountId) ?: return null
        return when (file.parentFile?.absolutePath) {
            outbox.absolutePath -> File(sent, file.name).absolutePath
            sent.absolutePath -> file.absolutePath
            else -> null
        }
    }

    /** Moves the named outbox files into `sent/` on the paper queue (deleting
     * any that cannot be moved), then prunes `sent/` oldest-first to
     * [SENT_BUDGET_BYTES]. */
    fun keepSentAttachments(accountId: String, outboxPaths: List<String>) {
        // The directories are resolved on the caller's thread; before configure the call does
        // nothing.
        val outbox = outboxDir(accountId) ?: return
        val outboxAbs = outbox.absolutePath
        val sent = sentDir(accountId) ?: return
        paperQueue.execute {
            try {
                sent.mkdirs()
                for (file in outboxPaths.map(::File)) {
                    // Skips paths outside this account's outbox and paths that are no longer
                    // files.
                    if (file.parentFile?.absolutePath != outboxAbs || !file.isFile) continue
                    // If the rename fails, the outbox copy is deleted instead, so it does not stay
                    // in the outbox.
                    if (!file.renameTo(File(sent, file.name))) file.delete()
                }
                // Pruning covers the account's whole sent directory, oldest modification time
                // first, until the total is within SENT_BUDGET_BYTES.
                val entries = sent.listFiles()?.filter { it.isFile }.orEmpty().sortedBy { it.lastModified() }
                var total = entries.sumOf { it.length() }
                for (file in entries) {
                    if (total <= SENT_BUDGET_BYTES) break
                    val size = file.length()
                    if (file.delete()) total -= size
                }
            } catch (_: Throwable) {
            }
        }
    }

    /** Drop exactly the given outbox references, queued behind pending
     * writes like [keepSentAttachments]. */
    fun deleteOutboxAttachments(accountId: String, paths: List<String>) {
        val outbox = outboxDir(accountId) ?: return
        val outboxAbs = outbox.absolutePath
        paperQueue.execute {
            for (file in paths.map(::File)) {
                // Only files directly inside the account's outbox directory are deleted. Other
                // paths are ignored, and a failed delete is skipped.
                if (file.parentFile?.absolutePath != outboxAbs) continue
                try {
                    file.delete()
                } catch (_: Throwable) {
                }
            }
        }
    }

    // ---- cached sidebar sessions ----
    // The last session list, persisted per account.
    fun loadSessions(accountId: String, directory: File? = null): List<GrokCachedSession>? {
        // Reads on the caller's thread, with directory replacing the cache root when given. A
        // missing file, unparseable text or any bad entry makes the whole result null.
        val file = sessionsFile(accountId, directory) ?: return null
        if (!file.exists()) return null
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { i ->
                arr.getJSONObject(i).let {
                    // Missing or blank optional fields come back as null, and a missing status
                    // defaults to idle.
                    GrokCachedSession(
                        key = it.optString("key"),
                        displayName = it.optString("displayName"),
                        cwd = it.optString("cwd"),
                        status = it.optString("status", "idle"),
                        presence = it.optString("presence").ifBlank { null },
                        activity = it.optString("activity").ifBlank { null },
                        lastActiveAt = it.optString("lastActiveAt").ifBlank { null },
                        updatedAt = it.optString("updatedAt").ifBlank { null },
                        sourceDeviceId = it.optString("sourceDeviceId").ifBlank { null },
                    )
                }
            }
        } catch (_: Throwable) {
            null
        }
    }

    fun saveSessions(accountId: String, sessions: List<GrokCachedSession>, directory: File? = null) {
        // Null fields are left out, because JSONObject.put with a null value removes the key, and
        // loadSessions turns the missing key back into null.
        val file = sessionsFile(accountId, directory) ?: return
        val arr = JSONArray().apply {
            sessions.forEach { s ->
                put(
                    JSONObject()
                        .put("key", s.key)
                        .put("displayName", s.displayName)
                        .put("cwd", s.cwd)
                        .put("status", s.status)
                        .put("presence", s.presence)
                        .put("activity", s.activity)
                        .put("lastActiveAt", s.lastActiveAt)
                        .put("updatedAt", s.updatedAt)
                        .put("sourceDeviceId", s.sourceDeviceId),
                )
            }
        }
        try {
            // Writes in place on the caller's thread and ignores write failures.
            file.writeText(arr.toString())
        } catch (_: Throwable) {
        }
    }

    /**
     * Each element parses on its own; a non-object or failing entry is dropped and the rest are
     * kept.
     */
    private fun parseTurns(arr: JSONArray, asStored: Boolean = false): List<GrokCachedTurn> =
        (0 until arr.length()).mapNotNull { i -> runCatching { parseTurn(arr.getJSONObject(i), asStored) }.getOrNull() }

    /** Revives a stored turn. A waiting turn without a timestamp can never
     * expire, so it comes back as failed. */
    private fun parseTurn(o: JSONObject, asStored: Boolean = false): GrokCachedTurn {
        // A blank or missing delivery becomes null before the policy call.
        val delivery = o.optString("delivery").ifBlank { null }
        // The arguments are positional, so their order must match GrokCachedTurn's constructor.
        // asStored picks restoreLive instead of restore. A sentAt that is absent or not above 0
        // becomes null, and waitingSince is null only when absent or JSON null.
        val turn = GrokCachedTurn(
            o.optString("id"),
            o.optString("kind"),
            o.optString("text"),
            o.optBoolean("isUser"),
            if (asStored) GrokSendDeliveryPolicy.restoreLive(delivery) else GrokSendDeliveryPolicy.restore(delivery),
            o.optJSONArray("media")?.let { parseMedia(it) },
            if (o.isNull("sourceId")) null else o.optString("sourceId").ifBlank { null },
            o.optJSONObject("outbox")?.let(::parseOutbox),
            if (o.isNull("failure")) null else o.optString("failure").ifBlank { null },
            o.optLong("waitingSince").takeIf { o.has("waitingSince") && !o.isNull("waitingSince") },
            o.optBoolean("handOffUnknown", false),
            o.optLong("sentAt").takeIf { it > 0L },
        )
        // Example: delivery waiting with no waitingSince becomes failed with failure
        // offline_expired, unless a failure was already recorded, which is kept.
        if (turn.delivery == "waiting" && turn.waitingSince == null) {
            return turn.copy(delivery = "failed", failure = turn.failure ?: "offline_expired")
        }
        return turn
    }

    /**
     * Any exception gives the turn a null outbox. Attachments without a non-blank id are dropped
     * individually.
     */
    private fun parseOutbox(o: JSONObject): GrokOutbox? = try {
        val attachments = o.optJSONArray("attachments") ?: JSONArray()
        GrokOutbox(
            text = o.optString("text"),
            attachments = (0 until attachments.length()).mapNotNull { i ->
                attachments.optJSONObject(i)?.takeIf { it.optString("id").isNotBlank() }?.let { a ->
                    GrokOutboxAttachment(
                        id = a.optString("id"),
                        filename = a.optString("filename"),
                        mimeType = a.optString("mimeType"),
                        localPath = if (a.isNull("localPath")) null else a.optString("localPath").ifBlank { null },
                        uploadedUrl = if (a.isNull("uploadedUrl")) null else a.optString("uploadedUrl").ifBlank { null },
                    )
                }
            },
            failure = if (o.isNull("failure")) null else o.optString("failure").ifBlank { null },
        )
    } catch (_: Throwable) {
        null
    }

    /**
     * Null localPath, uploadedUrl and failure are written as JSON null, which parseOutbox's isNull
     * checks turn back into null.
     */
    private fun GrokOutbox.toJson() = JSONObject()
        .put("text", text)
        .put(
            "attachments",
            JSONArray().apply {
                attachments.forEach { a ->
                    put(
                        JSONObject()
                            .put("id", a.id)
                            .put("filename", a.filename)
                            .put("mimeType", a.mimeType)
                            .put("localPath", a.localPath ?: JSONObject.NULL)
                            .put("uploadedUrl", a.uploadedUrl ?: JSONObject.NULL),
                    )
                }
            },
        )
        .put("failure", failure ?: JSONObject.NULL)

    /**
     * Each media entry parses under its own runCatching, so a bad one is dropped and the rest are
     * kept.
     */
    private fun parseMedia(arr: JSONArray): List<CCMedia> =
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { m ->
                runCatching {
                    val recorded = m.optString("state").ifBlank { null }
                    // A state that GrokHistoryAttachmentState recognizes is normalized through
                    // persistableAttachmentState; an unrecognized raw string is kept as recorded.
                    // CCMedia.toJson applies the same rule when writing.
                    val state = GrokHistoryAttachmentState.fromRaw(recorded)
                        ?.let { GrokHistoryRecoveryPolicy.persistableAttachmentState(it).raw }
                        ?: recorded
                    // sizeBytes, retryable, width and height are null only when absent or JSON
                    // null. Blank string fields become null.
                    CCMedia(
                        mediaId = m.optString("mediaId").ifBlank { null },
                        url = m.optString("url").ifBlank { null },
                        filename = m.optString("filename").ifBlank { null },
                        mimeType = m.optString("mimeType").ifBlank { null },
                        sizeBytes = m.optLong("sizeBytes").takeIf { m.has("sizeBytes") && !m.isNull("sizeBytes") },
                        thumbUrl = m.optString("thumbUrl").ifBlank { null },
                        thumbMediaId = m.optString("thumbMediaId").ifBlank { null },
                        encrypted = m.optBoolean("encrypted", false),
                        e2eSessionId = m.optString("e2eSessionId").ifBlank { null },
                        ref = m.optString("ref").ifBlank { null },
                        state = state,
                        reason = m.optString("reason").ifBlank { null },
                        retryable = m.optBoolean("retryable").takeIf { m.has("retryable") && !m.isNull("retryable") },
                        width = m.optInt("width").takeIf { m.has("width") && !m.isNull("width") },
                        height = m.optInt("height").takeIf { m.has("height") && !m.isNull("height") },
                        expiresAt = m.optString("expiresAt").ifBlank { null },
                    )
                }.getOrNull()
            }
        }

    /**
     * Optional fields are written only when set, and handOffUnknown only when true, so parseTurn's
     * defaults restore them. An empty media list is omitted and reads back as null.
     */
    private fun GrokCachedTurn.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("kind", kind)
            .put("text", text)
            .put("isUser", isUser)
            .put("delivery", GrokSendDeliveryPolicy.persist(delivery) ?: JSONObject.NULL)
            .put("sourceId", sourceId ?: JSONObject.NULL)
            .also { o ->
                if (!media.isNullOrEmpty()) {
                    o.put(
                        "media",
                        JSONArray().apply {
                            (media ?: emptyList()).forEach { m -> put(m.toJson()) }
                        },
                    )
                }
                outbox?.let { o.put("outbox", it.toJson()) }
                failure?.let { o.put("failure", it) }
                sentAt?.let { o.put("sentAt", it) }
                waitingSince?.let { o.put("waitingSince", it) }
                if (handOffUnknown) o.put("handOffUnknown", true)
            }

    /**
     * Writes every media field, with nulls as JSON null. The state is normalized before writing,
     * as in parseMedia.
     */
    private fun CCMedia.toJson(): JSONObject {
        val persistedState = GrokHistoryAttachmentState.fromRaw(state)
            ?.let { GrokHistoryRecoveryPolicy.persistableAttachmentState(it).raw }
            ?: state
        return JSONObject()
            .put("mediaId", mediaId ?: JSONObject.NULL)
            .put("url", url ?: JSONObject.NULL)
            .put("filename", filename ?: JSONObject.NULL)
            .put("mimeType", mimeType ?: JSONObject.NULL)
            .put("sizeBytes", sizeBytes ?: JSONObject.NULL)
            .put("thumbUrl", thumbUrl ?: JSONObject.NULL)
            .put("thumbMediaId", thumbMediaId ?: JSONObject.NULL)
            .put("encrypted", encrypted)
            .put("e2eSessionId", e2eSessionId ?: JSONObject.NULL)
            .put("ref", ref ?: JSONObject.NULL)
            .put("state", persistedState ?: JSONObject.NULL)
            .put("reason", reason ?: JSONObject.NULL)
            .put("retryable", retryable ?: JSONObject.NULL)
            .put("width", width ?: JSONObject.NULL)
            .put("height", height ?: JSONObject.NULL)
            .put("expiresAt", expiresAt ?: JSONObject.NULL)
    }

    /** File-name stem of a session's archive; null before the cache is configured. */
    private fun stemFor(accountId: String, sessionId: String, sourceDeviceId: String = ""): String? {
        // Slashes in each part become underscores so the stem is a single file name. Example:
        // account a/b, session s1 and no device give a_b-grokbuild-s1; device d gives
        // a_b-d-grokbuild-s1.
        if (rootDir == null) return null
        val account = accountId.replace("/", "_")
        val session = sessionId.replace("/", "_")
        val device = if (sourceDeviceId.isEmpty()) "" else sourceDeviceId.replace("/", "_") + "-"
        return "$account-$device$ENGINE-$session"
    }

    /** Per-account session-list cache file. `directory` overrides the cache
     * root; without either there is none. */
    private fun sessionsFile(accountId: String, directory: File?): File? {
        // Example: account a/b gives a_b-grokbuild-sessions.json in the chosen directory.
        val dir = directory ?: rootDir ?: return null
        return File(dir, "${accountId.replace("/", "_")}-$ENGINE-sessions.json")
    }

    /**
     * from is the absolute position of the first turn. It sits above the key when the archive
     * starts mid-bucket, as with start 300 in bucket 240.
     */
    private class Bucket(val from: Int, val turns: List<GrokCachedTurn>)

    /**
     * commit updates start and end in place before writeIndex. buckets maps each key to its turn
     * count and is sorted, so commit can take headMap ranges.
     */
    private class Index(var gen: String, var start: Int, var end: Int, val buckets: TreeMap<Int, Int>)

    /**
     * Result of loadOpenWindow: the newest window that was loaded, the lowest position of the
     * bucket files that exist contiguously below it, and the manifest gen.
     */
    data class OpenWindow(
        val snapshot: GrokWindowSnapshot,
        val archiveStart: Int,
        val gen: String,
    )
}
