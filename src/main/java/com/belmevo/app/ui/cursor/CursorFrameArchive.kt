package com.belmevo.app.ui.cursor

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Disk storage for Cursor gateway frames: frames are split into bucket files
 * of [BUCKET_SPAN] sequences each (`<stem>.b<start>.json`), described by one
 * index file (`<stem>.i.json`) that records the generation id, the stream
 * epoch, the covered sequence range, the frame count of every bucket and an
 * optional reset floor taken from the latest `history_reset` frame.
 *
 * Every file is written through a temp file and a rename. A bucket whose file
 * is missing, unreadable or holds a different frame count than the index
 * records is treated as absent.
 *
 * This class takes no locks of its own.
 */
class CursorFrameArchive(
  private val dir: File,
  private val stem: String,
) {
  companion object {
    const val VERSION = 1
    const val BUCKET_SPAN = 256L

    /** Start of the bucket holding [sequence]; non-positive sequences share bucket 0. */
    fun bucketStart(sequence: Long): Long =
      if (sequence <= 0L) 0L else (sequence / BUCKET_SPAN) * BUCKET_SPAN

    /**
     * Positive sequences are unique keys, so a later duplicate replaces the earlier one, while
     * every non-positive frame gets its own synthetic key and is kept. Example: [5a, 0x, 5b, 0y]
     * becomes [0x, 0y, 5b].
     */
    fun dedupe(frames: List<CursorStoredFrame>): List<CursorStoredFrame> {
      var synthetic = Long.MIN_VALUE
      val byKey = linkedMapOf<Long, CursorStoredFrame>()
      for (item in frames) {
        // also() hands out the current synthetic key before bumping it, so no two non-positive
        // frames share a key.
        val key = if (item.sequence > 0L) item.sequence else synthetic.also { synthetic += 1 }
        byKey[key] = item
      }
      return byKey.values.sortedBy { it.sequence }
    }

    /** True when both lists hold the same sequences with equal frame contents, in order. */
    private fun sameFrames(a: List<CursorStoredFrame>, b: List<CursorStoredFrame>): Boolean {
      if (a.size != b.size) return false
      return a.indices.all {
        a[it].sequence == b[it].sequence &&
          (a[it].frame === b[it].frame || a[it].frame.toString() == b[it].frame.toString())
      }
    }
  }

  data class Index(
    val gen: String,
    val epoch: String?,
    val start: Long,
    val end: Long,
    val buckets: Map<Long, Int>,
    val resetFloor: Long? = null,
  )

  /** Frames loaded by [newest], the sequence floor they reach down to and the index generation. */
  data class Window(
    val frames: List<CursorStoredFrame>,
    val floor: Long?,
    val gen: String?,
  )

  private val indexFile: File
    get() = File(dir, "$stem.i.json")
  private fun bucketFile(start: Long) = File(dir, "$stem.b$start.json")
  val legacyFile: File
    get() = File(dir, "$stem.json")

  private var cachedIndex: Index? = null
  /**
   * Access-ordered map capped at 12 entries; reads refresh recency and the least recently used
   * bucket is evicted.
   */
  private val bucketMemo = object : LinkedHashMap<Long, List<CursorStoredFrame>>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, List<CursorStoredFrame>>?): Boolean = size > 12
  }

  /** Counters of bucket files written and bytes written. */
  var bucketWrites = 0
    private set
  var bytesWritten = 0L
    private set

  fun index(): Index? {
    // The cached index is trusted only while its file still exists, so deleting the file makes the
    // archive read as empty.
    cachedIndex?.let { if (indexFile.exists()) return it }
    val text = runCatching { indexFile.takeIf { it.exists() }?.readText() }.getOrNull() ?: return null
    val parsed = runCatching {
      val obj = JSONObject(text)
      // This return leaves index() without touching cachedIndex, so a version mismatch is not
      // cached.
      if (obj.optInt("v") != VERSION) return null
      val buckets = obj.optJSONObject("buckets") ?: JSONObject()
      Index(
        gen = obj.getString("gen"),
        epoch = obj.stringOrNull("epoch"),
        start = obj.getLong("start"),
        end = obj.getLong("end"),
        buckets = buildMap { for (key in buckets.keys()) put(key.toLong(), buckets.getInt(key)) },
        resetFloor = if (obj.has("resetFloor")) obj.getLong("resetFloor") else null,
      )
    }.getOrNull()
    // A parse failure caches null, so the next call rereads the file.
    cachedIndex = parsed
    return parsed
  }

  /** All stored frames, walking back from the newest bucket until one is missing or corrupt. */
  fun loadAll(): List<CursorStoredFrame> {
    val idx = index() ?: return emptyList()
    val out = ArrayDeque<List<CursorStoredFrame>>()
    for (start in idx.buckets.keys.sortedDescending()) {
      val bucket = bucket(idx, start) ?: break
      out.addFirst(bucket)
    }
    return out.flatten()
  }

  /**
   * Newest readable suffix worth at least [minFrames]; stops at the first
   * missing/corrupt bucket. `floor` starts at the first sequence of the
   * oldest loaded bucket and is then lowered to the start of every further
   * older bucket still present on disk or in the memo, down to the index
   * start for the oldest bucket.
   */
  fun newest(minFrames: Int): Window {
    val idx = index() ?: return Window(emptyList(), null, null)
    var floor: Long? = null
    val starts = idx.buckets.keys.sortedDescending()
    val out = ArrayDeque<List<CursorStoredFrame>>()
    var total = 0
    var deadline = 0
    for ((i, start) in starts.withIndex()) {
      // Whole buckets are loaded, so the total can exceed minFrames. A minFrames of zero or less
      // loads none.
      if (total >= minFrames) break
      val bucket = bucket(idx, start) ?: break
      out.addFirst(bucket)
      total += bucket.size
      deadline = i + 1
      floor = bucket.firstOrNull()?.sequence
    }
    val lowest = starts.lastOrNull()
    for (start in starts.drop(deadline)) {
      if (!bucketFile(start).exists() && !bucketMemo.containsKey(start)) break
      // This only checks existence and does not read the bucket. The oldest bucket reports the
      // index start rather than its bucket start. Example: buckets 0, 256 and 512 with index start
      // 10 give floor 256, then 10.
      floor = if (start == lowest) idx.start else start
    }
    return Window(out.flatten(), floor, idx.gen)
  }

  /**
   * Up to [limit] frames directly older than [before], oldest first.
   *
   * Returns `null` when [gen] is given and no longer matches the archive's
   * current generation, or when a bucket is missing before any frame was
   * found; a missing bucket after that ends the walk with what was found.
   */
  fun before(before: Long, limit: Int, gen: String?): List<CursorStoredFrame>? {
    val idx = index() ?: return null
    if (gen != null && idx.gen != gen) return null
    val out = ArrayDeque<CursorStoredFrame>()
    // The bucket containing before is included, so its newer frames are filtered out below.
    for (start in idx.buckets.keys.filter { it < before }.sortedDescending()) {
      val bucket = bucket(idx, start) ?: return out.takeIf { it.isNotEmpty() }?.toList()
      for (frame in bucket.asReversed()) {
        if (frame.sequence < before) {
          out.addFirst(frame)
          // A limit of zero or less still returns the first qualifying frame.
          if (out.size >= limit) return out.toList()
        }
      }
    }
    return out.toList()
  }

  /**
   * Up to [limit] frames strictly between [after] and [before], ascending;
   * same `null` rules as `before()`.
   */
  fun between(after: Long, before: Long, limit: Int, gen: String?): List<CursorStoredFrame>? {
    val idx = index() ?: return null
    if (gen != null && idx.gen != gen) return null
    val out = ArrayList<CursorStoredFrame>()
    // A bucket overlaps when its end passes after and its start is below before. Example:
    // after=300, before=600 selects buckets 256 and 512.
    val starts = idx.buckets.keys.filter { it + BUCKET_SPAN > after && it < before }.sorted()
    for (start in starts) {
      val bucket = bucket(idx, start) ?: return if (out.isEmpty()) null else out
      for (frame in bucket) {
        if (frame.sequence > after && frame.sequence < before) {
          out.add(frame)
          if (out.size >= limit) return out
        }
      }
    }
    return out
  }

  /**
   * Append/merge. Only frames of the active epoch (the newest epoch in
   * [incoming], else the stored one) are kept. A different epoch than the
   * stored one starts a new generation; the returned set names the stored
   * epoch that was replaced. A `history_reset` frame drops everything older
   * than its sequence.
   */
  fun merge(incoming: List<CursorStoredFrame>): Set<String> {
    if (incoming.isEmpty()) return emptySet()
    val idx = index()
    // The last frame carrying an epoch decides.
    val incomingEpoch = incoming.asReversed().firstNotNullOfOrNull { frame -> frame.frame.streamEpoch() }
    val activeEpoch = incomingEpoch ?: idx?.epoch
    // Frames of any other epoch are dropped.
    val scoped = activeEpoch?.let { epoch ->
      incoming.filter { it.frame.streamEpoch() == epoch }
    } ?: incoming
    val retired = linkedSetOf<String>()
    // Replacement happens with no index or with two differing non-null epochs. A stored null epoch
    // merges and adopts the incoming epoch at the index write.
    val replace = idx == null || (incomingEpoch != null && idx.epoch != null && idx.epoch != incomingEpoch)
    idx?.epoch?.takeIf { replace && it != activeEpoch }?.let { retired.add(it) }
    val floor = scoped.asReversed().firstOrNull {
      it.frame.optString("kind") == "history_reset"
    }?.sequence
    if (replace) {
      // Drop frames older than the latest history_reset.
      writeFresh(scoped.filter { it.sequence >= (floor ?: Long.MIN_VALUE) }, activeEpoch, resetFloor = floor)
      return retired
    }
    val existing = idx!!
    // A reset above the stored start rebuilds the archive under the same generation, keeping only
    // buckets that reach the floor. Missing buckets contribute nothing.
    if (floor != null && floor > existing.start) {
      val old = existing.buckets.keys.filter { it + BUCKET_SPAN > floor }
        .sorted()
        .flatMap { bucket(existing, it).orEmpty() }
        .filter { it.sequence >= floor }
      // Incoming frames come after old ones, so they win on equal sequences.
      writeFresh(dedupe(old + scoped).filter { it.sequence >= floor }, activeEpoch, existing.gen, floor)
      return retired
    }
    val effectiveFloor = existing.resetFloor ?: Long.MIN_VALUE
    val surviving = scoped.filter { it.sequence >= effectiveFloor }
    if (surviving.isEmpty()) return retired
    val buckets = existing.buckets.toMutableMap()
    var start = existing.start
    var end = existing.end
    val touched = surviving.groupBy { bucketStart(it.sequence) }
    for ((key, frames) in touched) {
      // A listed but unreadable bucket yields null here, so it is rebuilt from incoming frames
      // alone.
      val previous = if (key in buckets) bucket(existing, key) else emptyList()
      val merged = dedupe(previous.orEmpty() + frames)
      // Rewrite only when the merge changed this bucket, or when its file is
      // unreadable or missing; otherwise keep the previous bucket file.
      if (previous == null || !sameFrames(previous, merged) || !bucketFile(key).exists()) {
        writeBucket(key, merged)
      }
      buckets[key] = merged.size
      frames.forEach {
        // Only positive sequences widen the range; end stays one past the highest.
        if (it.sequence > 0L) { start = minOf(start, it.sequence); end = maxOf(end, it.sequence + 1L) }
      }
    }
    // The index is written after every bucket it counts. If a merge is interrupted, the stored
    // count and the bucket file disagree, and that bucket reads as absent.
    writeIndex(existing.copy(epoch = activeEpoch ?: existing.epoch, start = start, end = end, buckets = buckets, resetFloor = existing.resetFloor))
    return retired
  }

  /** Deletes the index and every bucket file of this stem, keeping the legacy snapshot. */
  fun clear() {
    cachedIndex = null
    bucketMemo.clear()
    // Temp files end in .tmp and survive this filter.
    dir.listFiles()
      ?.filter { it.name.startsWith("$stem.") && it.name.endsWith(".json") && it.name != legacyFile.name }
      ?.forEach { it.delete() }
  }

  fun replace(frames: List<CursorStoredFrame>) {
    val epoch = frames.asReversed().firstNotNullOfOrNull { frame -> frame.frame.streamEpoch() }
    val clean = epoch?.let { current -> frames.filter { it.frame.streamEpoch() == current } } ?: frames
    val floor = clean.asReversed().firstOrNull { it.frame.optString("kind") == "history_reset" }?.sequence
    writeFresh(clean.filter { it.sequence >= (floor ?: Long.MIN_VALUE) }, epoch, resetFloor = floor)
  }

  /**
   * Replaces the whole archive with [frames]: deletes the old files, writes
   * every bucket and then the index describing them.
   */
  private fun writeFresh(frames: List<CursorStoredFrame>, epoch: String?, gen: String = UUID.randomUUID().toString(), resetFloor: Long? = null) {
    // Clearing first drops the old generation's buckets and memo. Until the index is written, the
    // archive reads as empty.
    clear()
    val merged = dedupe(frames)
    val grouped = merged.groupBy { bucketStart(it.sequence) }
    val buckets = grouped.mapValues { (bucket, frames) ->
      writeBucket(bucket, frames)
      frames.size
    }
    // Non-positive sequences never set the range; with none positive, start and end are 0.
    val positiveSequences = merged.map { it.sequence }.filter { it > 0L }
    val start = positiveSequences.minOrNull() ?: 0L
    val end = positiveSequences.maxOrNull()?.plus(1L) ?: 0L
    writeIndex(Index(gen, epoch, start, end, buckets, resetFloor))
  }

  // Reads a bucket through the bounded LRU memo. A bucket the index doesn't
  // list, whose file is missing or unreadable, or whose frame count differs
  // from the index yields null.
  private fun bucket(index: Index, start: Long): List<CursorStoredFrame>? {
    // A file the index doesn't list is never read.
    val expectedCount = index.buckets[start] ?: return null
    val file = bucketFile(start)
    // A memo hit counts only while its size matches the index and the file exists.
    bucketMemo[start]?.let { if (it.size == expectedCount && file.exists()) return it }
    val text = runCatching { file.takeIf { it.exists() }?.readText() }.getOrNull() ?: return null
    val frames = runCatching {
      val array = JSONObject(text).getJSONArray("frames")
      (0 until array.length()).map {
        val obj = array.getJSONObject(it)
        CursorStoredFrame(obj.getLong("sequence"), obj.getJSONObject("frame"))
      }
    }.getOrNull() ?: return null
    if (frames.size != expectedCount) return null
    bucketMemo[start] = frames
    return frames
  }

  private fun writeBucket(start: Long, frames: List<CursorStoredFrame>) {
    val text = JSONObject().put("from", start).put("frames", JSONArray().apply {
      for (item in frames) put(JSONObject().put("sequence", item.sequence).put("frame", item.frame))
    }).toString()
    writeAtomic(bucketFile(start), text)
    bucketMemo[start] = frames
    bucketWrites += 1
  }

  private fun writeIndex(index: Index) {
    val buckets = JSONObject()
    // JSON keys are strings; index() parses them back with toLong.
    index.buckets.forEach { (start, count) -> buckets.put(start.toString(), count) }
    writeAtomic(
      indexFile,
      JSONObject()
        .put("v", VERSION)
        .put("gen", index.gen)
        .put("epoch", index.epoch)
        .put("start", index.start)
        .put("end", index.end)
        .put("buckets", buckets)
        .also { obj -> index.resetFloor?.let { obj.put("resetFloor", it) } }
        .toString(),
    )
    cachedIndex = index
  }

  private fun writeAtomic(file: File, text: String) {
    dir.mkdirs()
    // The temp file sits beside the target, so the rename stays within one directory.
    val temp = File(dir, "${file.name}.tmp")
    val bytes = text.toByteArray()
    temp.writeBytes(bytes)
    // When the rename can't replace the existing file, delete it and retry.
    if (!temp.renameTo(file)) {
      // Between this delete and the retry, the target is absent and reads as missing. A failed
      // retry throws IllegalStateException.
      file.delete()
      check(temp.renameTo(file)) { "cursor_history_write" }
    }
    // Bytes are counted only after the rename succeeds.
    bytesWritten += bytes.size.toLong()
  }
}
