/*
 * Keeps an immutable, JSON-persistable index of archived rows and the user turns among them. The
 * companion's scan turns a map of absolute row to entry into spans, a byte total and user turns.
 * apply merges that result into a copy at a bucket start. covers and hiddenBefore answer queries
 * against the buckets and the sorted turn list. toJson and fromJson round-trip the index, and
 * fromJson returns null on any mismatch or parse failure.
 */
package com.belmevo.app.data.local

/**
 * Index of archived rows: rows are grouped into buckets of [bucketSize] absolute rows, each bucket
 * holding the spans of rows it covers and their byte total, plus a sub-index of user turns ordered
 * by absolute row.
 *
 * The index is bound to one [epoch]. Updates return copies rather than mutating.
 */
data class CCArchiveIndex(
    val version: Int = CURRENT_VERSION,
    val epoch: String,
    val bucketSize: Int = BUCKET_ROWS,
    val buckets: Map<Int, Bucket> = emptyMap(),
    val tail: List<Int>? = null,
    val sourceTotal: Int? = null,
    val userTurns: List<UserTurn> = emptyList(),
) {

    /**
     * Each span is a half-open [start, end) pair of absolute rows as built by scan; covers ignores
     * any span whose size is not 2.
     */
    data class Bucket(val spans: List<List<Int>>, val bytes: Long)
    data class UserTurn(val abs: Int, val entryId: String, val ts: String?, val hidden: Boolean, val synthetic: Boolean)
    data class BucketScan(val bucket: Bucket, val userTurns: List<UserTurn>)

    /** Merge a freshly scanned bucket starting at [at], replacing the user turns inside that bucket's row range. */
    fun apply(scan: BucketScan, at: Int): CCArchiveIndex {
        /**
         * end is exclusive, so at = 240 replaces turns with abs 240 through 479.
         */
        val end = at + bucketSize
        val stable = userTurns.filter { it.abs < at || it.abs >= end }
        /**
         * Insertion point for the scanned turns; userTurns stays ordered by abs when stable is
         * ordered and the scanned turns fall between at and end.
         */
        val firstGE = stable.indexOfFirst { it.abs >= end }
            .let { if (it < 0) stable.size else it }
        val merged = ArrayList<UserTurn>(stable.size + scan.userTurns.size)
        merged.addAll(stable.subList(0, firstGE))
        merged.addAll(scan.userTurns)
        merged.addAll(stable.subList(firstGE, stable.size))
        /**
         * Map addition replaces any bucket already stored at the same start.
         */
        return copy(buckets = buckets + (at to scan.bucket), userTurns = merged)
    }

    /** Whether bucket spans cover every absolute row in [range]. */
    fun covers(range: IntRange): Boolean {
        var row = range.first
        while (row <= range.last) {
            // Integer division rounds down to the bucket key: row 500 gives 500 / 240 * 240 = 480.
            val bucketStart = row / bucketSize * bucketSize
            val bucket = buckets[bucketStart] ?: return false
            // A row counts as covered only if some span holds it; a missing bucket or a gap
            // returns false at once.
            val span = bucket.spans.firstOrNull { it.size == 2 && it[0] <= row && row < it[1] } ?: return false
            // Jumps to the span's exclusive end, so span [480, 720) moves row from 500 to 720, the
            // next unchecked row, which may lie in the next bucket. An empty range skips the loop
            // and returns true.
            row = span[1]
        }
        return true
    }

    /** Hidden flag of the last user turn before [abs], or null if there is none. */
    fun hiddenBefore(abs: Int): Boolean? {
        // Binary search for the first turn at or after [abs].
        var low = 0
        var high = userTurns.size
        while (low < high) {
            val mid = (low + high) ushr 1
            // low ends as the number of turns with abs below the target, because the list is
            // ordered by abs.
            if (userTurns[mid].abs < abs) low = mid + 1 else high = mid
        }
        // For turns at abs 10 and 30, abs = 30 gives low = 1 and returns the flag of the turn at
        // 10; abs = 10 gives null.
        return if (low == 0) null else userTurns[low - 1].hidden
    }

    fun toJson(): org.json.JSONObject {
        val root = org.json.JSONObject()
        root.put("version", version)
        root.put("epoch", epoch)
        root.put("bucketSize", bucketSize)
        val bucketsJson = org.json.JSONObject()
        for ((start, bucket) in buckets.toSortedMap()) {
            val obj = org.json.JSONObject()
            val spansJson = org.json.JSONArray()
            for (span in bucket.spans) {
                spansJson.put(org.json.JSONArray(span))
            }
            obj.put("spans", spansJson)
            obj.put("bytes", bucket.bytes)
            bucketsJson.put(start.toString(), obj)
        }
        root.put("buckets", bucketsJson)
        // tail and sourceTotal are written only when non-null, and fromJson reads their absence as
        // null.
        tail?.let { root.put("tail", org.json.JSONArray(it)) }
        sourceTotal?.let { root.put("sourceTotal", it) }
        val userTurnsJson = org.json.JSONArray()
        for (turn in userTurns) {
            val obj = org.json.JSONObject()
            obj.put("abs", turn.abs)
            obj.put("entryId", turn.entryId)
            // ts is omitted when null, and fromJson restores it as null.
            turn.ts?.let { obj.put("ts", it) }
            obj.put("hidden", turn.hidden)
            obj.put("synthetic", turn.synthetic)
            userTurnsJson.put(obj)
        }
        root.put("userTurns", userTurnsJson)
        return root
    }

    companion object {
        const val CURRENT_VERSION = 1

        /** Bucket width in rows. */
        const val BUCKET_ROWS = 240

        fun scan(rows: Map<Int, com.belmevo.app.data.model.CCEntry>, bytes: Long): BucketScan {
            val spans = ArrayList<List<Int>>()
            val turns = ArrayList<UserTurn>()
            // start = -1 means no span is open; prev = -2 makes the first index start a new span.
            var start = -1
            var prev = -2
            for ((idx, entry) in rows.toSortedMap()) {
                // A gap in the sorted indices closes the current span at prev + 1: rows {3, 4, 5,
                // 9} give [3, 6) and [9, 10).
                if (idx != prev + 1) {
                    if (start >= 0) spans.add(listOf(start, prev + 1))
                    start = idx
                }
                prev = idx
                if (entry.kind == "user_text") {
                    val text = entry.text.orEmpty()
                    val stripped = sendMarker.replace(text, "").trim()
                    // A turn is synthetic when it has no media and its text is blank once the send
                    // marker is removed.
                    turns.add(UserTurn(idx, entry.stableId, entry.timestamp, entry.hiddenOnOfficialWindow, entry.media == null && stripped.isEmpty()))
                }
            }
            // Closes the last open span; an empty map yields no spans and no turns.
            if (start >= 0) spans.add(listOf(start, prev + 1))
            return BucketScan(Bucket(spans, bytes), turns)
        }

        fun fromJson(root: org.json.JSONObject): CCArchiveIndex? {
            return try {
                // A different version or bucket width yields null rather than an index with other
                // row math.
                if (root.getInt("version") != CURRENT_VERSION) return null
                if (root.getInt("bucketSize") != BUCKET_ROWS) return null
                val bucketsJson = root.getJSONObject("buckets")
                val buckets = HashMap<Int, Bucket>()
                for (key in bucketsJson.keys()) {
                    val obj = bucketsJson.getJSONObject(key)
                    val spansJson = obj.getJSONArray("spans")
                    val start = key.toInt()
                    // Only the first two numbers of each span are read.
                    val spans = (0 until spansJson.length()).map { i -> spansJson.getJSONArray(i).let { listOf(it.getInt(0), it.getInt(1)) } }
                    val bytes = obj.getLong("bytes")
                    buckets[start] = Bucket(spans, bytes)
                }
                val userTurnsJson = root.optJSONArray("userTurns") ?: org.json.JSONArray()
                val epoch = root.getString("epoch")
                // Only the first two numbers of tail are read.
                val tail = root.optJSONArray("tail")?.let { t -> listOf(t.getInt(0), t.getInt(1)) }
                val sourceTotal = if (root.has("sourceTotal") && !root.isNull("sourceTotal")) root.getInt("sourceTotal") else null
                val userTurns = (0 until userTurnsJson.length()).map { i ->
                    val obj = userTurnsJson.getJSONObject(i)
                    UserTurn(
                        abs = obj.getInt("abs"),
                        entryId = obj.getString("entryId"),
                        ts = if (obj.has("ts") && !obj.isNull("ts")) obj.getString("ts") else null,
                        hidden = obj.optBoolean("hidden", false),
                        synthetic = obj.optBoolean("synthetic", false),
                    )
                }
                CCArchiveIndex(
                    version = CURRENT_VERSION,
                    epoch = epoch,
                    bucketSize = BUCKET_ROWS,
                    buckets = buckets,
                    tail = tail,
                    sourceTotal = sourceTotal,
                    userTurns = userTurns,
                )
            } catch (e: Throwable) {
                // Any missing key, non-numeric bucket key or wrong type ends in null instead of an
                // exception.
                null
            }
        }

        /** Send marker embedded in user text; stripped before deciding whether a user turn is synthetic. */
        private val sendMarker = Regex("<!--\\s*quanemex-send:[A-Za-z0-9-]+\\s*-->")
    }
}
