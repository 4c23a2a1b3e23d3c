/*
 * Keeps rendered Computer chat messages on disk in the no-backup files directory, one entry per
 * account and session, named by the SHA-256 hex of "account|session". save filters out local
 * messages and splits the rest into buckets of BUCKET_SIZE. It rewrites only the buckets that
 * differ from the in-memory snapshot, then writes the index and trims the directory to
 * BYTE_BUDGET. load reads the index and then the buckets newest first, and also accepts an older
 * single-file layout. Callers pass save the generation they read earlier, so wipe() can cancel
 * saves already in flight. Every public method holds the instance monitor.
 */
package com.belmevo.app.data.local

import android.content.Context
import android.util.AtomicFile
import com.belmevo.app.data.model.ComputerErrorInfo
import com.belmevo.app.ui.computer.ComputerChatMessage
import com.belmevo.app.ui.computer.ComputerPaperImage
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

/** Rendered Computer paper stored under sha256(account|session).
 * Large sessions are split into buckets; the small index is written last, so a
 * crash can leave an orphaned bucket behind it. */
@Singleton
class ComputerPaperCache @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * Header of a version-2 entry; count is the number of persisted messages, which fixes how many
     * buckets there are.
     */
    private data class Index(
        val session: String,
        val title: String,
        val machineId: String?,
        val count: Int,
    )
    /**
     * Snapshot of what the last complete load or successful save left on disk; save compares
     * against it to skip unchanged buckets.
     */
    private class Stored(
        val index: Index,
        val parts: List<List<ComputerChatMessage>>,
    )
    data class Paper(
        val title: String,
        val messages: List<ComputerChatMessage>,
        val machineId: String? = null,
    )

    private val root = File(context.noBackupFilesDir, "computer_paper")
    /**
     * Access-ordered map: both get and put move an entry to the end, and only the three most
     * recently used sessions are kept.
     */
    private val stored = object : LinkedHashMap<String, Stored>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, Stored>?) = size > 3
    }
    /**
     * Writer hook that returns false when a file could not be written; it defaults to atomicWrite.
     */
    internal var write: (File, ByteArray) -> Boolean = ::atomicWrite

    // Bumped by wipe(); a save whose owner value no longer matches is dropped.
    // The stored map is only written under this monitor, so a stale save can
    // never re-populate it behind the clear.
    @Volatile var generation: Long = 0L
        private set

    private fun digest(account: String, session: String) = MessageDigest.getInstance("SHA-256")
        .digest("$account|$session".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun file(account: String, session: String) = File(root, "${digest(account, session)}.json")

    /**
     * Bucket i of a session is stored next to its index as "<hex>-b<i>.json".
     */
    private fun part(name: String, index: Int) = File(root, "$name-b$index.json")

    @Synchronized
    fun wipe() {
        // The generation is bumped before anything is cleared, so a save carrying the old value is
        // refused once it gets the monitor.
        generation++
        stored.clear()
        root.deleteRecursively()
    }

    fun load(account: String, session: String): Paper? = synchronized(this) { runCatching {
        val file = file(account, session)
        val root = JSONObject(file.readText())
        val key = "$account|$session"
        if (root.optInt("version") == 2) {
            if (root.getString("sessionId") != session) return null
            val index = Index(session, root.optString("title"), root.text("machineId"), root.getInt("count"))
            // This is ceiling division; for example, a count of 500 gives (500 + 239) / 240 = 3
            // buckets.
            val buckets = (index.count + BUCKET_SIZE - 1) / BUCKET_SIZE
            val name = digest(account, session)
            val parts = arrayOfNulls<List<ComputerChatMessage>>(buckets)
            // Read from the newest bucket down; a missing bucket cuts off everything older.
            for (i in buckets - 1 downTo 0) {
                // A bucket that is missing or fails to decode counts as absent and ends the loop.
                val partFile = part(name, i); parts[i] = runCatching { decode(JSONArray(partFile.readText())) }
                    .getOrNull() ?: break
                partFile.setLastModified(System.currentTimeMillis())
            }
            file.setLastModified(System.currentTimeMillis())
            // first is one past the highest absent bucket. With 3 buckets where bucket 0 is
            // absent, first is 1, and only buckets 1 and 2 are returned.
            val first = ((buckets - 1) downTo 0).firstOrNull { parts[it] == null }?.let { it + 1 } ?: 0
            // Only a complete read is remembered; after a partial read the next save rewrites
            // every bucket.
            if (first == 0) stored[key] = Stored(index, parts.requireNoNulls().toList()) else stored.remove(key)
            return Paper(index.title, (first until buckets).flatMap { parts[it]!! }, index.machineId)
        }
        // In the older layout the session is under "session" and all messages sit in one array, so
        // no machineId is returned.
        if (root.getString("session") != session) return null
        file.setLastModified(System.currentTimeMillis()); stored.remove(key); Paper(root.optString("title"), decode(root.getJSONArray("messages")))
    }.getOrNull() }

    @Synchronized
    fun touch(account: String, session: String) {
        val file = file(account, session)
        if (file.exists()) file.setLastModified(System.currentTimeMillis())
    }

    /** Runs under the monitor so the generation check and the writes/deletes are
     * atomic with respect to wipe(). A failed write drops the session from the
     * stored map. */
    fun save(account: String, session: String, paper: Paper, owner: Long): Unit = synchronized(this) {
    // Blank keys are ignored, as is a save that started before the most recent wipe().
    if (owner != generation || account.isBlank() || session.isBlank()) return
    val key = "$account|$session"
    val committed = runCatching {
        // Messages whose id starts with "local-" are never written, so count covers only the
        // persisted rows.
        root.mkdirs(); val messages = paper.messages.filterNot { it.id.startsWith("local-") }
        val index = Index(session, paper.title, paper.machineId, messages.size); val buckets = (messages.size + BUCKET_SIZE - 1) / BUCKET_SIZE
        val old = stored[key]; val name = digest(account, session); val oldIndex = file(account, session); val hadIndex = oldIndex.exists()
        val parts = ArrayList<List<ComputerChatMessage>>(buckets); var bucketsOk = true; var changed = false
        for (i in 0 until buckets) {
            val body = messages.subList(i * BUCKET_SIZE, minOf(messages.size, (i + 1) * BUCKET_SIZE)).toList()
            parts += body; val target = part(name, i)
            // A bucket is rewritten unless the index exists, the snapshot has the same bucket
            // content, and the bucket file is still present.
            if (!hadIndex || old == null || i >= old.parts.size || old.parts[i] != body || !target.exists()) {
                changed = true; val bytes = encode(body).toString().toByteArray(Charsets.UTF_8)
                if (!write(target, bytes)) bucketsOk = false
            }
        }
        var stale = buckets
        // Deletes buckets beyond the new count: every bucket the snapshot knew about, plus any
        // further files on disk up to the first gap.
        while (stale < (old?.parts?.size ?: 0) || part(name, stale).exists()) { part(name, stale).delete(); stale++ }
        // The index is skipped only when it exists and the snapshot holds an equal Index with the
        // same bucket count.
        val committedIndex = hadIndex && old != null && old.index == index && old.parts.size == buckets
        val indexOk = committedIndex || { val root = JSONObject().put("version", VERSION).put("sessionId", session)
            .put("title", paper.title).put("machineId", paper.machineId).put("count", messages.size); write(oldIndex, root.toString().toByteArray(Charsets.UTF_8)) }()
        if (!indexOk) bucketsOk = false
        changed = changed || !committedIndex
        // The snapshot is kept only when every write succeeded; otherwise it is dropped so the
        // next save writes everything again.
        if (bucketsOk) stored[key] = Stored(index, parts) else stored.remove(key)
        // Trim the least recently used files once the directory exceeds the budget.
        if (changed) {
            val files = root.listFiles().orEmpty(); var total = files.sumOf { it.length() }
            // Oldest modification times are deleted first. load and touch refresh these times, so
            // recently read sessions last longer.
            if (total > BYTE_BUDGET) files.map { it to it.lastModified() }.sortedBy { it.second }.map { it.first }.forEach {
                if (total > BYTE_BUDGET) { val n = it.length(); if (it.delete()) total -= n } }
        }
    }
    // Any exception inside the block also drops the snapshot.
    if (committed.isFailure) stored.remove("$account|$session")
}

    /**
     * Returns true only after finishWrite has committed the bytes; a failed write is discarded
     * through failWrite.
     */
    private fun atomicWrite(file: File, bytes: ByteArray): Boolean {
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        return try {
            stream.write(bytes); atomic.finishWrite(stream); true
        } catch (_: Exception) {
            atomic.failWrite(stream); false
        }
    }

    /**
     * In org.json, put with a null value removes the key, so a missing card, link, sentAt or
     * errorInfo leaves no field at all.
     */
    private fun encode(rows: List<ComputerChatMessage>): JSONArray =
        JSONArray(rows.map { row ->
            JSONObject().put("id", row.id).put("role", row.role).put("text", row.text)
                .put("card", row.card)
                .put("link", row.linkJson)
                .put("sentAt", row.sentAt)
                .put("images", ComputerPaperImage.encodeList(row.images))
                .put("errorInfo", row.errorInfo?.let {
                    JSONObject().put("source", it.source).put("code", it.code)
                        .put("retryable", it.retryable).put("resetAt", it.resetAt)
                        .put("execution", it.execution)
                })
        })

    /**
     * A blank link becomes null, and a missing or non-positive sentAt becomes null.
     */
    private fun decode(rows: JSONArray) = List(rows.length()) { i ->
        rows.getJSONObject(i).let {
            ComputerChatMessage(
                id = it.getString("id"), role = it.getString("role"), text = it.getString("text"),
                card = it.opt("card") as? String,
                errorInfo = ComputerErrorInfo.decode(it.optJSONObject("errorInfo")),
                linkJson = (it.opt("link") as? String)?.takeIf { url -> url.isNotBlank() },
                images = ComputerPaperImage.parseList(it.optJSONArray("images")),
                sentAt = it.optLong("sentAt").takeIf { time -> time > 0L },
            )
        }
    }

    /**
     * Yields null for a JSON null, an absent key, a value that is not a string, or a blank string.
     */
    private fun JSONObject.text(name: String) = if (isNull(name)) null else (opt(name) as? String)
        ?.takeIf { it.isNotBlank() }

    companion object {
        const val VERSION = 2
        const val BUCKET_SIZE = 240
        /**
         * The directory budget is 64 MiB, counting index and bucket files together.
         */
        const val BYTE_BUDGET = 64L * 1024L * 1024L
    }
}
