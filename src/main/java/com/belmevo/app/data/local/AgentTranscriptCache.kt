package com.belmevo.app.data.local

import android.content.Context
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.data.model.CCTodoList
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.model.CodexQuestionReply
import java.io.File
import java.util.SortedMap
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Disk cache of agent transcripts: the trailing window of each session plus
 * older pages stored in 240-row buckets (`b{start}.json`). Only the indexed
 * engines (cc, codex) keep a [CCArchiveIndex] over those buckets.
 *
 * All writes and archive reads run on one single-threaded executor.
 */
object AgentTranscriptCache {
    /**
     * Fourteen days in milliseconds (1,209,600,000). `sweep` deletes any file whose lastModified
     * is older than this.
     */
    private const val MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000
    /**
     * A 64 MiB cap on the summed length of all files under the root. It is checked only after the
     * age pass.
     */
    private const val MAX_BYTES = 64L * 1024 * 1024
    private const val ROOT_DIR = "agent-transcript-cache"
    private const val WARM_TAIL_ROWS = 240

    // Kept under `noBackupFilesDir`, so the cache is excluded from backups.
    @Volatile
    private var rootDir: File? = null

    /**
     * Engines for which `archivePage` returns bucket scans and `saveOlderPage` updates an index.
     */
    internal val INDEXED_ENGINES = setOf("cc", "codex")

    /**
     * One thread runs both `submit` calls and coroutines launched on `cacheWriteScope`, in FIFO
     * order. The shown callers touch the unsynchronized maps `indexMemo` and `indexBuilds` only
     * from tasks on this thread. The thread is a daemon, so it does not keep the process alive.
     */
    private val cacheWriteExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "agent-transcript-cache").apply { isDaemon = true }
        }

    /**
     * `SupervisorJob` keeps one failed launched write from cancelling the scope and later writes.
     * The dispatcher wraps the same executor, so launched writes queue in one line with submitted
     * reads.
     */
    private val cacheWriteScope =
        CoroutineScope(SupervisorJob() + cacheWriteExecutor.asCoroutineDispatcher())

    // Most recently used archive indexes, at most four.
    private val indexMemo = LinkedHashMap<String, CCArchiveIndex>()

    // Index builds in progress: the index so far and the buckets still to scan.
    internal val indexBuilds = HashMap<String, Pair<CCArchiveIndex, ArrayDeque<Int>>>()

    /**
     * Double-checked initialization. The volatile read skips the lock once the root is set, and
     * the second check inside the lock stops two racing callers from both migrating the old
     * directory.
     */
    fun configure(context: Context) {
        if (rootDir != null) return
        synchronized(this) {
            if (rootDir != null) return
            val appContext = context.applicationContext
            val dir = File(appContext.noBackupFilesDir, ROOT_DIR)
            // A cache left under `filesDir` is moved to the no-backup location,
            // or dropped when that location already exists.
            val legacy = File(appContext.filesDir, ROOT_DIR)
            // Three cases. Only the old directory exists: it is renamed, and deleted if the rename
            // fails. Both exist: the old one is deleted. No old directory: nothing is moved.
            if (legacy.exists() && !dir.exists()) {
                // The parent of the new location is created first so that `renameTo` has a
                // directory to move into.
                dir.parentFile?.mkdirs()
                if (!legacy.renameTo(dir)) legacy.deleteRecursively()
            } else if (legacy.exists()) {
                legacy.deleteRecursively()
            }
            rootDir = dir
        }
    }

    /**
     * A blank engine name maps to the "cc" partition. The result is null until `configure` has
     * run.
     */
    internal fun engineDir(engine: String): File? {
        val root = rootDir ?: return null
        return File(root, engine.ifBlank { "cc" })
    }

    /** File name: [prefix], the sanitized session id (at most 80 chars) and
     * the id's hash. */
    internal fun cacheFile(engine: String, sessionId: String, prefix: String): File? {
        val dir = engineDir(engine) ?: return null
        // Every non-alphanumeric character becomes '_', so ids such as "a-b" and "a.b" sanitize to
        // the same text. The hashCode suffix separates their file names when the hashes differ. A
        // negative hash gives a double dash, for example "t-x--123.json".
        val safe = sessionId.replace(Regex("[^A-Za-z0-9]"), "_").take(80)
        return File(dir, "$prefix-$safe-${sessionId.hashCode()}.json")
    }

    /**
     * This "t" file holds either a JSON array of entries written by `save` or a page object
     * written by `saveCCWindow`. `load` accepts both forms.
     */
    internal fun transcriptFile(engine: String, sessionId: String) =
        cacheFile(engine, sessionId, "t")

    internal fun todoListFile(engine: String, sessionId: String) =
        cacheFile(engine, sessionId, "tl")

    internal fun windowFile(engine: String, sessionId: String) =
        cacheFile(engine, sessionId, "tw")

    /**
     * `startIndex` is the absolute index of the first cached row. `total` is null when no total
     * was stored.
     */
    data class TranscriptWindowMeta(val startIndex: Int, val total: Int?)

    /**
     * `found` pairs each question's absolute row index with its entry. `missingAt` is the row
     * index at which the walk stopped, if it stopped early.
     */
    data class QuestionsBefore(val found: List<Pair<Int, CCEntry>>, val missingAt: Int?)

    /**
     * Runs on the caller's thread, not the executor, so it can read before a queued `saveWindow`
     * has reached disk.
     */
    fun loadWindow(engine: String, sessionId: String): TranscriptWindowMeta? {
        // Blank ids and "new" never get files. The same guard appears in every save and load that
        // takes a session id here.
        if (sessionId.isBlank() || sessionId == "new") return null
        val file = windowFile(engine, sessionId) ?: return null
        if (!file.exists()) return null
        return try {
            val json = JSONObject(file.readText())
            TranscriptWindowMeta(
                startIndex = json.optInt("startIndex", 0).coerceAtLeast(0),
                total = if (json.has("total") && !json.isNull("total")) json.optInt("total") else null,
            )
        } catch (e: Exception) {
            // Any read or parse failure is treated the same as having no saved window.
            null
        }
    }

    fun saveWindow(engine: String, sessionId: String, startIndex: Int, total: Int?) {
        if (sessionId.isBlank() || sessionId == "new") return
        val file = windowFile(engine, sessionId) ?: return
        // Fire and forget: the caller does not wait, and `runCatching` swallows any failure.
        cacheWriteScope.launch {
            runCatching {
                // With the org.json `put`, a null total removes the "total" key, which
                // `loadWindow` then reads back as null.
                writeTextAtomically(file, JSONObject().put("startIndex", startIndex).put("total", total).toString())
            }
        }
    }

    fun load(engine: String, sessionId: String): List<CCEntry>? {
        if (sessionId.isBlank() || sessionId == "new") return null
        val file = transcriptFile(engine, sessionId) ?: return null
        if (!file.exists()) return null
        return try {
            val text = file.readText()
            // The object form is a page from `saveCCWindow`; the array form comes from `save`. In
            // the array form an entry without a kind is dropped, while in the page form it makes
            // `decodePage` fail and the whole load return null.
            if (text.trimStart().startsWith("{")) {
                readPage(file)?.entries
            } else {
                val list = JSONArray(text)
                ArrayList<CCEntry>(list.length()).also { entries ->
                    for (i in 0 until list.length()) {
                        decodeEntry(list.getJSONObject(i))?.let(entries::add)
                    }
                }
            }
        } catch (e: Exception) {
            // A corrupt file yields null and is left on disk.
            null
        }
    }

    /** Codex trailing window; falls back to the whole-transcript file placed
     * by its saved window metadata. */
    fun loadCodexWindow(sessionId: String): CCTranscriptSlice? {
        val file = cacheFile("codex", sessionId, "cw") ?: return null
        // A readable "cw" page is returned as is. The older "t" file plus its window metadata is
        // used only when "cw" is missing or unreadable.
        readPage(file)?.let { return it }
        return load("codex", sessionId)?.let { entries ->
            val meta = loadWindow("codex", sessionId)
            // Without metadata, the total falls back to the row count, so the slice is placed at
            // index 0.
            val total = meta?.total ?: entries.size
            // When no start was saved (or it is 0) but the total exceeds the cached rows, the rows
            // are taken as the last ones. For example, total 500 with 120 rows gives start 380.
            val start = if ((meta?.startIndex ?: 0) == 0 && total > entries.size) {
                total - entries.size
            } else {
                meta?.startIndex ?: 0
            }
            CCTranscriptSlice(entries, start, total)
        }
    }

    /** Cached trailing window of a session, or null when none was saved. */
    fun loadTailWindow(engine: String, sessionId: String): CCTranscriptSlice? =
        if (engine == "codex") {
            loadCodexWindow(sessionId)
        } else {
            // For engines other than codex, only a page object in the "t" file counts. An
            // array-form file fails `decodePage` and gives null.
            val file = transcriptFile(engine, sessionId) ?: return null
            readPage(file)
        }

    fun saveCCWindow(sessionId: String, page: CCTranscriptSlice, changed: List<CCTranscriptSlice>? = null) {
        // Empty pages are skipped, so a recorded tail range never has zero width.
        if (sessionId.isBlank() || sessionId == "new" || page.entries.isEmpty()) return
        val file = transcriptFile("cc", sessionId) ?: return
        cacheWriteScope.launch {
            runCatching {
                // Each slice is merged into the buckets, which are re-read from disk on every
                // call. A later scan of the same bucket therefore already includes the earlier
                // slice and may replace it in this map.
                val touched = HashMap<Int, CCArchiveIndex.BucketScan>()
                // When `changed` is null, the window itself is archived, so the tail rows also
                // land in the bucket files.
                for (slice in changed ?: listOf(page)) touched.putAll(archivePage("cc", sessionId, slice))
                writeTextAtomically(file, encodePage(page).toString())
                // Buckets and the tail file are on disk before this runs, so a build started from
                // here sees both. tail is the half-open range of the window: 120 rows at 380
                // record [380, 500].
                recordIndex(
                    "cc",
                    sessionId,
                    touched,
                    listOf(page.startIndex, page.startIndex + page.entries.size),
                    page.total,
                )
                // The sweep comes last so that files written just now count toward the size cap.
                sweep()
            }
        }
    }

    /** True when [previous] already holds [rows] at [start], compared after a
     * round trip through the cache format. */
    internal fun warmTailUnchanged(previous: CCTranscriptSlice?, start: Int, rows: List<CCEntry>): Boolean {
        // A different start or row count is treated as a change without comparing any rows.
        if (previous == null || previous.startIndex != start || previous.entries.size != rows.size) return false
        // Each new row is passed through `encodeEntry` and `decodeEntry` before the `==` check.
        // Fields the cache format does not keep therefore never count as differences.
        return rows.indices.all { previous.entries[it] == decodeEntry(encodeEntry(rows[it])) }
    }

    /**
     * Follows the same order as `saveCCWindow`, but the window goes to the codex "cw" file. The
     * bucket names still derive from the "t" file name.
     */
    fun saveCodexWindow(sessionId: String, page: CCTranscriptSlice, changed: List<CCTranscriptSlice>? = null) {
        if (sessionId.isBlank() || sessionId == "new" || page.entries.isEmpty()) return
        val file = cacheFile("codex", sessionId, "cw") ?: return
        cacheWriteScope.launch {
            runCatching {
                val touched = HashMap<Int, CCArchiveIndex.BucketScan>()
                for (slice in changed ?: listOf(page)) touched.putAll(archivePage("codex", sessionId, slice))
                writeTextAtomically(file, encodePage(page).toString())
                recordIndex(
                    "codex",
                    sessionId,
                    touched,
                    listOf(page.startIndex, page.startIndex + page.entries.size),
                    page.total,
                )
                sweep()
            }
        }
    }

    /**
     * Entries are stored in list order; `startIndex` and `total` sit beside them, so one object
     * places the rows absolutely.
     */
    internal fun encodePage(page: CCTranscriptSlice): JSONObject {
        val entries = JSONArray()
        page.entries.forEach { entries.put(encodeEntry(it)) }
        return JSONObject()
            .put("startIndex", page.startIndex)
            .put("total", page.total)
            .put("entries", entries)
    }

    /**
     * Strict decoding: a missing field or an entry without a kind throws. `readPage` turns that
     * into null, and `readBucket` skips that run.
     */
    private fun decodePage(obj: JSONObject): CCTranscriptSlice {
        val array = obj.getJSONArray("entries")
        val entries = (0 until array.length()).map { i ->
            decodeEntry(array.getJSONObject(i)) ?: error("invalid cache entry")
        }
        return CCTranscriptSlice(entries, obj.getInt("startIndex"), obj.getInt("total"))
    }

    private fun readPage(file: File): CCTranscriptSlice? =
        runCatching { decodePage(JSONObject(file.readText())) }.getOrNull()

    /**
     * For example, the tail file "t-abc-123.json" and bucket 480 give "p-t-abc-123-b480.json" in
     * the engine directory.
     */
    private fun bucketFile(engine: String, sessionId: String, bucketStart: Int): File? {
        val prefix = olderPagePrefix(engine, sessionId) ?: return null
        return File(engineDir(engine), "${prefix}b$bucketStart.json")
    }

    /** Merges [page] into the 240-row bucket files it overlaps; each bucket is
     * stored as runs of consecutive rows. Returns the scans of the touched
     * buckets for indexed engines. */
    internal fun archivePage(
        engine: String,
        sessionId: String,
        page: CCTranscriptSlice,
    ): Map<Int, CCArchiveIndex.BucketScan> {
        // `end` is exclusive: a page of 20 rows at 230 ends at 250.
        val end = page.startIndex + page.entries.size
        // Negative starts and empty pages return before any file is read or written.
        if (page.startIndex < 0 || page.entries.isEmpty()) return emptyMap()
        val touched = HashMap<Int, CCArchiveIndex.BucketScan>()
        // The first bucket is `startIndex` rounded down to a multiple of 240. A page covering
        // 230..249 touches buckets 0 and 240.
        for (bucket in (page.startIndex / 240 * 240 until end) step 240) {
            val file = bucketFile(engine, sessionId, bucket) ?: continue
            // Rows already stored are loaded first, so the page merges into them; overlapping
            // indexes take the page's rows.
            val rows = readBucket(file, bucket)
            val bucketEnd = bucket + 240
            // Copies only the part of the page inside this bucket. For the page 230..249 that is
            // 230..239 for bucket 0 and 240..249 for bucket 240.
            for (abs in maxOf(bucket, page.startIndex) until minOf(bucketEnd, end)) {
                rows[abs] = page.entries[abs - page.startIndex]
            }
            val runs = JSONArray()
            // Walks the bucket's positions, and each maximal run of consecutive present rows
            // becomes one page object. Rows 0..9 and 20..29 give two runs, starting at 0 and at
            // 20.
            var run = bucket
            while (run < bucketEnd) {
                if (!rows.containsKey(run)) {
                    run++
                    continue
                }
                val slice = ArrayList<CCEntry>()
                var next = run
                while (rows.containsKey(next) && next < bucketEnd) {
                    slice.add(rows.getValue(next))
                    next++
                }
                // Every run is stamped with this page's total, including rows kept from earlier
                // writes.
                runs.put(encodePage(CCTranscriptSlice(slice, run, page.total)))
                run = next
            }
            val text = runs.toString()
            // Identical content is not rewritten, so the file's lastModified, which `sweep` orders
            // by, stays unchanged.
            if (!file.exists() || file.readText() != text) writeTextAtomically(file, text)
            // The scan uses the merged rows and the file's new length. Engines outside
            // `INDEXED_ENGINES` always get an empty map.
            if (engine in INDEXED_ENGINES) touched[bucket] = CCArchiveIndex.scan(rows, file.length())
        }
        return touched
    }

    /**
     * An unreadable file gives an empty map, so the next merge rewrites the bucket from the new
     * page alone. Rows outside the bucket's 240 positions are ignored, and a later run overwrites
     * an earlier one at the same index.
     */
    private fun readBucket(file: File, bucketStart: Int): SortedMap<Int, CCEntry> {
        val map = sortedMapOf<Int, CCEntry>()
        val outer = runCatching { JSONArray(file.readText()) }.getOrNull() ?: return map
        for (i in 0 until outer.length()) {
            val page = runCatching { decodePage(outer.getJSONObject(i)) }.getOrNull() ?: continue
            page.entries.forEachIndexed { j, entry ->
                val abs = page.startIndex + j
                if (abs in bucketStart until bucketStart + 240) map[abs] = entry
            }
        }
        return map
    }

    /**
     * The prefix derives from the "t" file name for every engine, including codex, whose window is
     * stored in "cw".
     */
    private fun olderPagePrefix(engine: String, sessionId: String): String? {
        // Older pages are named after the session's tail file.
        val t = transcriptFile(engine, sessionId) ?: return null
        return "p-${t.nameWithoutExtension}-"
    }

    fun saveOlderPage(engine: String, sessionId: String, page: CCTranscriptSlice) {
        if (page.startIndex < 0 || page.entries.isEmpty()) return
        cacheWriteScope.launch {
            runCatching {
                val touched = archivePage(engine, sessionId, page)
                // The tail is passed as null, so the index keeps its recorded tail range and only
                // the scans and the total change.
                if (engine in INDEXED_ENGINES) recordIndex(engine, sessionId, touched, null, page.total)
                sweep()
            }
        }
    }

    /** Deletes every cached older page of the session together with its index. */
    fun invalidateOlderPages(engine: String, sessionId: String) {
        val prefix = olderPagePrefix(engine, sessionId) ?: return
        cacheWriteScope.launch {
            // Deletes bucket files, not the tail window. There is no `runCatching` here, so a
            // failure ends only this launched job.
            engineDir(engine)?.listFiles()?.forEach { if (it.name.startsWith(prefix)) it.delete() }
            dropIndex(engine, sessionId)
        }
    }

    /** FIFO barrier: returns once every write queued before this call has run. */
    internal fun awaitWrites() {
        // The empty task's `get()` returns only after every earlier task has finished. A running
        // index build queues its next step behind this barrier, so the build can still be in
        // progress afterward.
        runCatching { cacheWriteExecutor.submit(Runnable { }).get() }
    }

    fun loadEarlier(engine: String, sessionId: String, before: Int, limit: Int): CCTranscriptSlice? {
        if (before <= 0 || limit <= 0) return null
        return runCatching {
            // Blocks the caller until earlier queued writes are done. Calling it from a task
            // already on this executor would wait on itself forever.
            cacheWriteExecutor.submit<CCTranscriptSlice?> {
                loadEarlierUnlocked(engine, sessionId, before, limit)
            }.get()
        }.getOrNull()
    }

    /** The tail window extended with every cached row before it. */
    fun loadPaper(engine: String, sessionId: String): CCTranscriptSlice? =
        runCatching {
            cacheWriteExecutor.submit<CCTranscriptSlice?> {
                val tail = loadTailWindow(engine, sessionId) ?: return@submit null
                // Passing `tail.startIndex` as both the end and the limit asks for every row
                // before the tail. The walk stops at the first uncached gap.
                val earlier = loadEarlierUnlocked(engine, sessionId, tail.startIndex, tail.startIndex, tail)
                    ?: return@submit tail
                CCTranscriptSlice(
                    earlier.entries + tail.entries,
                    earlier.startIndex,
                    maxOf(earlier.total, tail.total),
                )
            }.get()
        }.getOrNull()

    /** The tail window, topped up from older pages to at least [limit] rows. */
    fun loadOpenWindow(sessionId: String, limit: Int, engine: String = "cc"): CCTranscriptSlice? =
        runCatching {
            cacheWriteExecutor.submit<CCTranscriptSlice?> {
                val tail = loadTailWindow(engine, sessionId) ?: return@submit null
                // Tops up only when rows exist before the tail and the tail is short. With a limit
                // of 200 and a 120-row tail at 380, it asks for the 80 rows 300..379.
                if (tail.startIndex > 0 && tail.entries.size < limit) {
                    val earlier = loadEarlierUnlocked(
                        engine,
                        sessionId,
                        tail.startIndex,
                        limit - tail.entries.size,
                        tail,
                    )
                    if (earlier != null) {
                        return@submit CCTranscriptSlice(
                            earlier.entries + tail.entries,
                            earlier.startIndex,
                            maxOf(earlier.total, tail.total),
                        )
                    }
                }
                tail
            }.get()
        }.getOrNull()

    fun loadRange(sessionId: String, from: Int, to: Int, engine: String = "cc"): CCTranscriptSlice? {
        if (from < 0 || from >= to) return null
        // `loadEarlier` returns rows ending at `to - 1`. If a gap stops the walk, the slice starts
        // after `from` and the range is refused. For example, `from` 100 and `to` 150 must yield a
        // slice starting exactly at 100.
        val slice = loadEarlier(engine, sessionId, to, to - from) ?: return null
        return if (slice.startIndex == from) slice else null
    }

    /** Rows around [index]; the end of the requested span is halved toward
     * [index] until a cached slice reaching [index] is found. */
    fun loadAround(sessionId: String, index: Int, radius: Int, engine: String = "cc"): CCTranscriptSlice? {
        if (index < 0) return null
        return runCatching {
            cacheWriteExecutor.submit<CCTranscriptSlice?> {
                val tail = loadTailWindow(engine, sessionId)
                // Example: index 100 and radius 20 give `from` 80 and a first end of 121 (41
                // rows). If that fails, the end moves to 110, 105, 102 and 101, then reaches 100
                // and the loop stops.
                val from = maxOf(0, index - radius)
                var before = index + 1 + radius
                while (before > index) {
                    val slice = loadEarlierUnlocked(engine, sessionId, before, before - from, tail)
                    // The slice ends at `before - 1`, which is at least `index`, so a start at or
                    // below `index` means the slice contains it.
                    if (slice != null && slice.startIndex <= index) return@submit slice
                    before = (before - index) / 2 + index
                }
                null
            }.get()
        }.getOrNull()
    }

    /** Up to [limit] cached user questions before [index], newest first; stops
     * at the first non-synthetic user turn whose row is not cached. */
    fun questionsBefore(sessionId: String, index: Int, limit: Int, engine: String = "cc"): QuestionsBefore? =
        runCatching {
            cacheWriteExecutor.submit<QuestionsBefore?> {
                // Without an index there are no user turns to walk, so the result is null.
                val archive = currentIndex(engine, sessionId) ?: return@submit null
                val turns = archive.userTurns
                // Binary search for the first turn at or after `index`. This relies on `userTurns`
                // being ordered by `abs` ascending.
                var low = 0
                var high = turns.size
                while (low < high) {
                    val mid = (low + high) ushr 1
                    if (turns[mid].abs < index) low = mid + 1 else high = mid
                }
                val tail = loadTailWindow(engine, sessionId)
                val found = ArrayList<Pair<Int, CCEntry>>()
                var missingAt: Int? = null
                var i = low - 1
                while (i >= 0 && found.size < limit) {
                    val turn = turns[i]
                    i--
                    if (turn.synthetic) continue
                    // An end of `abs + 1` with limit 1 asks for just the row at `abs`. The
                    // `takeIf` drops slices that do not start there.
                    val entry = loadEarlierUnlocked(engine, sessionId, turn.abs + 1, 1, tail)
                        ?.takeIf { it.startIndex == turn.abs }
                        ?.entries
                        ?.firstOrNull()
                    // A row that is not cached, or whose kind is not "user_text", ends the walk
                    // and is reported as `missingAt`. Questions already found are kept.
                    if (entry == null || entry.kind != "user_text") {
                        missingAt = turn.abs
                        break
                    }
                    found.add(turn.abs to entry)
                }
                QuestionsBefore(found, missingAt)
            }.get()
        }.getOrNull()

    fun hiddenBefore(sessionId: String, abs: Int): Boolean? =
        runCatching {
            cacheWriteExecutor.submit<Boolean?> {
                // Always reads the cc index, whatever engine the session uses.
                currentIndex("cc", sessionId)?.hiddenBefore(abs)
            }.get()
        }.getOrNull()

    /**
     * The default tail is read once per call when none is passed. Every shown caller runs this
     * inside an executor task.
     */
    private fun loadEarlierUnlocked(
        engine: String,
        sessionId: String,
        before: Int,
        limit: Int,
        tail: CCTranscriptSlice? = loadTailWindow(engine, sessionId),
    ): CCTranscriptSlice? {
        // Rows directly before `before`, from the tail window or else from the
        // bucket holding row `before - 1`.
        fun piece(before: Int, limit: Int): CCTranscriptSlice? {
            // Accepts a run only if it starts before `before` and reaches row `before - 1`, and
            // returns up to `limit` rows ending there. For a run 240..479 with `before` 300 and
            // limit 50, it returns rows 250..299.
            fun preceding(entries: List<CCEntry>, start: Int, total: Int): CCTranscriptSlice? {
                if (start < 0 || start >= before || entries.size < before - start) return null
                val from = maxOf(start, before - limit)
                return CCTranscriptSlice(entries.subList(from - start, before - start).toList(), from, total)
            }

            // The tail is tried first, so its rows win over bucket copies of the same indexes.
            if (tail != null) {
                preceding(tail.entries, tail.startIndex, tail.total)?.let { return it }
            }
            // The bucket holding `before - 1`: an end of 300 reads bucket 240, and an end of 240
            // reads bucket 0.
            val file = bucketFile(engine, sessionId, (before - 1) / 240 * 240) ?: return null
            val pages = runCatching { JSONArray(file.readText()) }.getOrNull() ?: return null
            for (i in 0 until pages.length()) {
                // An undecodable run throws out of this function. The public caller's
                // `runCatching` then returns null for the whole request.
                val page = decodePage(pages.getJSONObject(i))
                val slice = preceding(page.entries, page.startIndex, page.total)
                if (slice != null) {
                    // Touching the bucket that served a read moves it later in `sweep`'s
                    // oldest-first order and resets its age.
                    file.setLastModified(System.currentTimeMillis())
                    return slice
                }
            }
            return null
        }

        // Stitches pieces backward. Each piece must end exactly at `filling - 1`, so the result is
        // always contiguous.
        var filling = before
        val entries = ArrayList<CCEntry>()
        // `total` starts at the requested end, so it is never below the rows returned.
        var total = before
        while (entries.size < limit && filling > 0) {
            val older = piece(filling, limit - entries.size) ?: break
            // Stops when a piece makes no progress, which also guards against an endless loop.
            if (older.startIndex >= filling || older.entries.isEmpty()) break
            entries.addAll(0, older.entries)
            filling = older.startIndex
            total = maxOf(total, older.total)
        }
        if (entries.isEmpty()) return null
        return CCTranscriptSlice(entries, filling, total)
    }

    /**
     * One key for both the memo and the build map, for example "cc|abc".
     */
    internal fun indexKey(engine: String, sessionId: String) = "$engine|$sessionId"

    private fun indexFile(engine: String, sessionId: String): File? =
        cacheFile(engine, sessionId, "i")

    internal fun loadIndex(sessionId: String, engine: String = "cc"): CCArchiveIndex? =
        runCatching {
            cacheWriteExecutor.submit<CCArchiveIndex?> { currentIndex(engine, sessionId) }.get()
        }.getOrNull()

    /**
     * The memo is checked first. On a miss the file is parsed and memoized; a corrupt file gives
     * null and is left in place.
     */
    internal fun currentIndex(engine: String, sessionId: String): CCArchiveIndex? {
        indexMemo[indexKey(engine, sessionId)]?.let { return it }
        val file = indexFile(engine, sessionId) ?: return null
        if (!file.exists()) return null
        val loaded = runCatching { CCArchiveIndex.fromJson(JSONObject(file.readText())) }.getOrNull()
        if (loaded == null) return null
        rememberIndex(engine, sessionId, loaded)
        return loaded
    }

    /**
     * Removing before putting moves the key to the end of the insertion order, so the first key is
     * the oldest. A memo hit in `currentIndex` does not reorder, so the order reflects when each
     * index was last loaded or written.
     */
    private fun rememberIndex(engine: String, sessionId: String, index: CCArchiveIndex) {
        val key = indexKey(engine, sessionId)
        indexMemo.remove(key)
        indexMemo[key] = index
        while (indexMemo.size > 4) {
            indexMemo.remove(indexMemo.keys.first())
        }
    }

    internal fun forgetIndexesForTesting() {
        runCatching { cacheWriteExecutor.submit(Runnable { forgetIndexes() }).get() }
    }

    /**
     * Clearing the builds makes any queued `stepIndexBuild` find nothing and return.
     */
    private fun forgetIndexes() {
        indexMemo.clear()
        indexBuilds.clear()
    }

    /**
     * Removing the build entry also cancels a running build the same way.
     */
    internal fun dropIndex(engine: String, sessionId: String) {
        indexMemo.remove(indexKey(engine, sessionId))
        indexBuilds.remove(indexKey(engine, sessionId))
        indexFile(engine, sessionId)?.delete()
    }

    /**
     * The memo is updated even when the file is null or the write fails, so reads in this process
     * still see the new index.
     */
    private fun writeIndex(engine: String, sessionId: String, index: CCArchiveIndex) {
        rememberIndex(engine, sessionId, index)
        val file = indexFile(engine, sessionId) ?: return
        runCatching { writeTextAtomically(file, index.toJson().toString()) }
    }

    fun archiveCovers(sessionId: String, range: IntRange, engine: String = "cc"): Boolean {
        // An empty range is never covered, and a failed wait also yields false.
        if (range.isEmpty()) return false
        return runCatching {
            cacheWriteExecutor.submit<Boolean> { indexCovers(engine, sessionId, range) }.get()
        }.getOrDefault(false)
    }

    /** Index coverage alone is not enough: every bucket in `range` must also
     * have its `b{start}.json` file on disk. */
    internal fun indexCovers(engine: String, sessionId: String, range: IntRange): Boolean {
        val index = currentIndex(engine, sessionId) ?: return false
        if (!index.covers(range)) return false
        // Buckets start at `range.first` rounded down: the range 230..250 checks b0 and b240.
        var start = range.first / 240 * 240
        while (start <= range.last) {
            val f = bucketFile(engine, sessionId, start)
            if (f == null || !f.exists()) return false
            start += 240
        }
        return true
    }

    /**
     * Bucket starts are parsed from file names. Names whose middle is not an integer are skipped,
     * and the list is sorted ascending.
     */
    internal fun archivedBuckets(engine: String, sessionId: String): List<Int> {
        val prefix = olderPagePrefix(engine, sessionId) ?: return emptyList()
        val marker = prefix + "b"
        return engineDir(engine)?.list()?.mapNotNull { name ->
            if (name.startsWith(marker) && name.endsWith(".json")) {
                name.removePrefix(marker).removeSuffix(".json").toIntOrNull()
            } else {
                null
            }
        }?.sorted().orEmpty()
    }

    /** Applies the bucket scans, tail rows and total to the session's index.
     * While a build runs the scanned buckets leave its queue; without an index
     * a build starts when archived buckets exist that were not just scanned. */
    internal fun recordIndex(
        engine: String,
        sessionId: String,
        touched: Map<Int, CCArchiveIndex.BucketScan>,
        tail: List<Int>?,
        total: Int?,
    ) {
        // Applies each scan, then the tail range, then the total. A null tail or total keeps the
        // current value.
        fun fold(index: CCArchiveIndex): CCArchiveIndex {
            var folded = index
            for ((start, scan) in touched) folded = folded.apply(scan, start)
            val withTail = if (tail != null) folded.copy(tail = tail) else folded
            return if (total != null) withTail.copy(sourceTotal = total) else withTail
        }

        val key = indexKey(engine, sessionId)
        // During a build, the scans of touched buckets are applied now and those buckets leave its
        // queue, so they are not scanned twice. Nothing is written until the build finishes.
        indexBuilds[key]?.let { (start, pending) ->
            pending.removeAll { touched.containsKey(it) }
            indexBuilds[key] = fold(start) to pending
            return
        }
        val current =
            currentIndex(engine, sessionId) ?: run {
                // Buckets on disk beyond those just scanned trigger a full build. The build
                // re-reads every bucket, including these, from disk, where this write already is.
                if (archivedBuckets(engine, sessionId).any { it !in touched }) {
                    startIndexBuild(engine, sessionId)
                    return
                }
                // Otherwise a new index starts with a fresh random epoch.
                CCArchiveIndex(epoch = UUID.randomUUID().toString())
            }
        val next = fold(current)
        // An unchanged index is rewritten only when its file is missing.
        if (next == current) {
            val file = indexFile(engine, sessionId)
            if (file != null && file.exists()) return
        }
        writeIndex(engine, sessionId, next)
    }

    fun buildIndexIfMissing(sessionId: String, engine: String = "cc") {
        if (sessionId.isBlank() || sessionId == "new") return
        cacheWriteScope.launch {
            // The check runs on the executor, so it is ordered with the other index work.
            if (currentIndex(engine, sessionId) == null && !indexBuilds.containsKey(indexKey(engine, sessionId))) {
                startIndexBuild(engine, sessionId)
            }
        }
    }

    /** Starts an index build from the tail window over every archived bucket. */
    internal fun startIndexBuild(engine: String, sessionId: String) {
        // Each build gets a new random epoch.
        val fresh = CCArchiveIndex(epoch = UUID.randomUUID().toString())
        val tail = loadTailWindow(engine, sessionId)
        // The tail range (half-open) and the source total come from the tail window. Without a
        // window they keep the defaults of a fresh index.
        val start = if (tail != null) {
            fresh.copy(
                tail = listOf(tail.startIndex, tail.startIndex + tail.entries.size),
                sourceTotal = tail.total,
            )
        } else {
            fresh
        }
        // The queue holds every bucket on disk, in ascending order.
        indexBuilds[indexKey(engine, sessionId)] = start to ArrayDeque(archivedBuckets(engine, sessionId))
        // Launched rather than run inline, so each bucket is its own task and other queued reads
        // and writes can run between steps.
        cacheWriteScope.launch { stepIndexBuild(engine, sessionId) }
    }

    /** Scans one pending bucket per call and re-enqueues itself; writes the
     * index once no bucket is left. */
    internal fun stepIndexBuild(engine: String, sessionId: String) {
        val key = indexKey(engine, sessionId)
        // A build that was dropped or wiped is no longer in the map, so the step stops.
        val (chain, pending) = indexBuilds[key] ?: return
        // An empty queue ends the build: the entry is removed, then the index is written and
        // memoized.
        val bucket = pending.removeFirstOrNull() ?: run {
            indexBuilds.remove(key)
            writeIndex(engine, sessionId, chain)
            return
        }
        // A bucket deleted since it was queued is skipped, and the index is left as it was.
        val next =
            bucketFile(engine, sessionId, bucket)?.takeIf { it.exists() }?.let { file ->
                chain.apply(CCArchiveIndex.scan(readBucket(file, bucket), file.length()), bucket)
            } ?: chain
        indexBuilds[key] = next to pending
        cacheWriteScope.launch { stepIndexBuild(engine, sessionId) }
    }

    /**
     * Runs on the caller's thread, like `loadWindow`.
     */
    fun loadTodoList(engine: String, sessionId: String): CCTodoList? {
        if (sessionId.isBlank() || sessionId == "new") return null
        val file = todoListFile(engine, sessionId) ?: return null
        if (!file.exists()) return null
        return try {
            CCTodoList.fromJson(JSONObject(file.readText()))
        } catch (e: Exception) {
            null
        }
    }

    fun saveTodoList(engine: String, sessionId: String, list: CCTodoList?) {
        if (sessionId.isBlank() || sessionId == "new") return
        val file = todoListFile(engine, sessionId) ?: return
        cacheWriteScope.launch {
            runCatching {
                // A null list deletes the file instead of writing an empty one.
                if (list == null) file.delete() else writeTextAtomically(file, list.toJson().toString())
            }
        }
    }

    fun save(engine: String, sessionId: String, entries: List<CCEntry>) {
        if (sessionId.isBlank() || sessionId == "new") return
        if (entries.isEmpty()) return
        // Writes the array form into the same "t" file, replacing any page object stored there.
        val file = transcriptFile(engine, sessionId) ?: return
        cacheWriteScope.launch {
            runCatching {
                val array = JSONArray()
                entries.forEach { array.put(encodeEntry(it)) }
                writeTextAtomically(file, array.toString())
                sweep()
            }
        }
    }

    fun wipe() {
        val dir = rootDir ?: return
        runCatching {
            // Blocks until earlier queued tasks have run. The root stays configured, and later
            // writes recreate directories through `mkdirs`.
            cacheWriteExecutor
                .submit(
                    Runnable {
                        dir.deleteRecursively()
                        forgetIndexes()
                    },
                )
                .get()
        }
    }

    /** Forget one engine partition (`cc`, `codex`, …) and the in-memory
     * indexes with it. */
    fun wipeEngine(engine: String) {
        // Deletes one engine's directory but clears the memo and builds for every engine. Other
        // engines' indexes reload from their files on next use.
        val dir = engineDir(engine) ?: return
        runCatching {
            cacheWriteExecutor.submit(
                Runnable {
                    dir.deleteRecursively()
                    forgetIndexes()
                },
            ).get()
        }
    }

    /**
     * Writes to a sibling ".tmp" file and renames it over the target. If the rename fails, the
     * target is written directly and the temp file removed.
     */
    internal fun writeTextAtomically(file: File, text: String) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) {
            file.writeText(text)
            tmp.delete()
        }
    }

    /** Deletes files older than [MAX_AGE_MS], then the least recently modified
     * ones until the cache fits in [MAX_BYTES]. */
    internal fun sweep() {
        // Walks every engine's files together, so the caps apply to the whole cache.
        val dir = rootDir ?: return
        val files = dir.walkTopDown().filter { it.isFile }.toList()
        if (files.isEmpty()) return
        val now = System.currentTimeMillis()
        val survivors = ArrayList<File>()
        for (file in files) {
            // Files past the age limit are deleted and left out of the size total.
            if (now - file.lastModified() > MAX_AGE_MS) {
                runCatching { file.delete() }
            } else {
                survivors.add(file)
            }
        }
        var remaining = survivors.sumOf { it.length() }
        if (remaining <= MAX_BYTES) return
        // Oldest lastModified first. If 70 MiB survive, files are deleted in that order until at
        // most 64 MiB remain.
        survivors.sortBy { it.lastModified() }
        for (file in survivors) {
            if (remaining <= MAX_BYTES) break
            val size = file.length()
            // A delete that fails does not reduce `remaining`, so the loop goes on to the next
            // file.
            if (runCatching { file.delete() }.getOrDefault(false)) remaining -= size
        }
    }

    // --- entry wire format -------------------------------------------

    internal fun encodeEntry(e: CCEntry): JSONObject {
        // Null fields are left out, `isError` is always written, and `hiddenOnOfficialWindow` is
        // written only when true. `decodeEntry` reads missing keys back as null or false, so these
        // fields survive a round trip.
        val o = JSONObject()
        o.put("kind", e.kind)
        e.text?.let { o.put("text", it) }
        e.name?.let { o.put("name", it) }
        e.inputJson?.let { o.put("inputJson", it) }
        o.put("isError", e.isError)
        e.subtype?.let { o.put("subtype", it) }
        e.uuid?.let { o.put("uuid", it) }
        e.toolUseId?.let { o.put("toolUseId", it) }
        e.timestamp?.let { o.put("timestamp", it) }
        e.outputTokens?.let { o.put("outputTokens", it) }
        e.truncatedChars?.let { o.put("truncatedChars", it) }
        e.media?.let { o.put("media", encodeMedia(it)) }
        e.codexSubagentJson?.let { o.put("codexSubagentJson", it) }
        e.commandActionsJson?.let { o.put("commandActionsJson", it) }
        e.commandSource?.let { o.put("commandSource", it) }
        e.fileChangesJson?.let { o.put("fileChangesJson", it) }
        e.fileChangeStatus?.let { o.put("fileChangeStatus", it) }
        if (e.hiddenOnOfficialWindow) o.put("hiddenOnOfficialWindow", true)
        e.questionReplies?.let { o.put("questionReplies", CodexQuestionReply.listToJson(it)) }
        return o
    }

    private fun decodeEntry(o: JSONObject): CCEntry? {
        // An entry without a kind is invalid and gives null.
        val kind = optStringOrNull(o, "kind") ?: return null
        return CCEntry(
            kind = kind,
            text = optStringOrNull(o, "text"),
            name = optStringOrNull(o, "name"),
            inputJson = optStringOrNull(o, "inputJson"),
            isError = o.optBoolean("isError", false),
            subtype = optStringOrNull(o, "subtype"),
            uuid = optStringOrNull(o, "uuid"),
            toolUseId = optStringOrNull(o, "toolUseId"),
            timestamp = optStringOrNull(o, "timestamp"),
            outputTokens = optIntOrNull(o, "outputTokens"),
            truncatedChars = optIntOrNull(o, "truncatedChars"),
            media = o.optJSONObject("media")?.let(::decodeMedia),
            codexSubagentJson = optStringOrNull(o, "codexSubagentJson"),
            commandActionsJson = optStringOrNull(o, "commandActionsJson"),
            commandSource = optStringOrNull(o, "commandSource"),
            fileChangesJson = optStringOrNull(o, "fileChangesJson"),
            fileChangeStatus = optStringOrNull(o, "fileChangeStatus"),
            hiddenOnOfficialWindow = o.optBoolean("hiddenOnOfficialWindow", false),
            questionReplies = CodexQuestionReply.listFromJson(o.optJSONArray("questionReplies")),
        )
    }

    /**
     * Follows the same scheme as entries: nulls are left out, and `attachmentsOnly` is written
     * only when true. Nested attachments are encoded recursively.
     */
    private fun encodeMedia(m: CCMedia): JSONObject {
        val o = JSONObject()
        m.mediaId?.let { o.put("mediaId", it) }
        m.url?.let { o.put("url", it) }
        m.filename?.let { o.put("filename", it) }
        m.mimeType?.let { o.put("mimeType", it) }
        m.sizeBytes?.let { o.put("sizeBytes", it) }
        m.thumbUrl?.let { o.put("thumbUrl", it) }
        m.thumbMediaId?.let { o.put("thumbMediaId", it) }
        m.thumbnailUrl?.let { o.put("thumbnailUrl", it) }
        m.thumbnailMediaId?.let { o.put("thumbnailMediaId", it) }
        o.put("encrypted", m.encrypted)
        m.e2eSessionId?.let { o.put("e2eSessionId", it) }
        m.width?.let { o.put("width", it) }
        m.height?.let { o.put("height", it) }
        m.kind?.let { o.put("kind", it) }
        m.state?.let { o.put("state", it) }
        m.attachments?.let { atts ->
            val arr = JSONArray()
            atts.forEach { arr.put(encodeMedia(it)) }
            o.put("attachments", arr)
        }
        if (m.attachmentsOnly) o.put("attachmentsOnly", true)
        return o
    }

    /**
     * Attachment elements that are not JSON objects are dropped.
     */
    private fun decodeMedia(o: JSONObject): CCMedia =
        CCMedia(
            mediaId = optStringOrNull(o, "mediaId"),
            url = optStringOrNull(o, "url"),
            filename = optStringOrNull(o, "filename"),
            mimeType = optStringOrNull(o, "mimeType"),
            sizeBytes = optLongOrNull(o, "sizeBytes"),
            thumbUrl = optStringOrNull(o, "thumbUrl"),
            thumbMediaId = optStringOrNull(o, "thumbMediaId"),
            thumbnailUrl = optStringOrNull(o, "thumbnailUrl"),
            thumbnailMediaId = optStringOrNull(o, "thumbnailMediaId"),
            encrypted = o.optBoolean("encrypted", false),
            e2eSessionId = optStringOrNull(o, "e2eSessionId"),
            width = optIntOrNull(o, "width"),
            height = optIntOrNull(o, "height"),
            kind = optStringOrNull(o, "kind"),
            state = optStringOrNull(o, "state"),
            attachments = o.optJSONArray("attachments")?.let { arr ->
                (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::decodeMedia) }
            },
            attachmentsOnly = o.optBoolean("attachmentsOnly", false),
        )

    /**
     * The `has` and `isNull` checks map both a missing key and an explicit JSON null to null.
     * `optString` alone would return a non-null fallback.
     */
    private fun optStringOrNull(o: JSONObject, key: String): String? =
        if (o.has(key) && !o.isNull(key)) o.optString(key) else null

    private fun optIntOrNull(o: JSONObject, key: String): Int? =
        if (o.has(key) && !o.isNull(key)) o.optInt(key) else null

    private fun optLongOrNull(o: JSONObject, key: String): Long? =
        if (o.has(key) && !o.isNull(key)) o.optLong(key) else null
}
