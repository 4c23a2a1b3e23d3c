package com.belmevo.app.ui.cursor

import org.json.JSONObject
import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

/**
 * Prefers cursorStreamEpoch and falls back to e2eBridgeEpoch only when the first yields null.
 */
internal fun JSONObject.streamEpoch(): String? =
    stringOrNull("cursorStreamEpoch") ?: stringOrNull("e2eBridgeEpoch")

@Singleton
class CursorSessionStore @Inject constructor(@ApplicationContext private val context: Context) {
    /**
     * Built on first use of the encrypted prefs or an attachment file.
     */
    private val masterKey by lazy {
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
    }

    private val pendingPrefs by lazy {
        EncryptedSharedPreferences.create(
            context,
            "cursor_pending_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private val prefs = context.getSharedPreferences("cursor_protected_cache", Context.MODE_PRIVATE)

    private val pendingDir: File get() = File(context.noBackupFilesDir, "cursor_pending")
    private val historyRoot: File get() = File(context.noBackupFilesDir, "cursor_history")

    // Bumped on every wipe; history writes started under an older generation are dropped.
    @Volatile
    var historyGeneration: Long = 0L
        private set

    // Bumped whenever the pending ledger changes.
    val pendingChanges = MutableStateFlow(0L)
    // Bumped by clearAll() after every store is already empty.
    val invalidations = MutableStateFlow(0L)
    // Access-ordered cache of open frame archives, bounded to the eight most recently used.
    private val archives = object : LinkedHashMap<String, CursorFrameArchive>(8, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, CursorFrameArchive>?,
        ): Boolean = size > 8
    }
    // Per-session replay epochs that were superseded; frames from them are dropped.
    private val retiredHistoryEpochs = mutableMapOf<String, MutableSet<String>>()

    // Bytes written since the last aggregate eviction check.
    private var writtenSinceEviction = 0L

    // The discarded-send sweep runs at most once per process.
    private var discardedSwept = false

    // Attachment files modified after this moment belong to the running process and are spared by the sweep.
    private val processStartedAt: Long = System.currentTimeMillis()

    @Synchronized
    fun acceptEmptyReplay(
        accountId: String,
        sessionId: String,
        epoch: String,
        owner: Long,
    ) {
        // Callers pass the generation they captured. Anything older than the current one is
        // silently ignored.
        if (owner != historyGeneration) return
        val key = key(accountId, sessionId)
        // Throws IllegalStateException for an epoch that was already superseded in this session.
        check(epoch !in retiredHistoryEpochs[key].orEmpty()) {
            "cursor_history_retired_epoch"
        }
        val archive = archive(accountId, sessionId)
        val existing = archive.index()
        // A stored history of the same epoch that already reaches past its first frame is kept.
        if (existing?.epoch == epoch && existing.end > 1L) return
        // A different epoch of the same session id is retired before the archive is emptied.
        existing?.epoch?.takeIf { it != epoch }?.let {
            retiredHistoryEpochs.getOrPut(key) { mutableSetOf() } += it
        }
        archive.clear()
    }

    @Synchronized
    fun appendFrames(
        accountId: String,
        sessionId: String,
        frames: List<CursorStoredFrame>,
        owner: Long,
    ) {
        if (owner != historyGeneration) return
        val key = key(accountId, sessionId)
        // Frames whose stream epoch is retired for this session are dropped before they reach the
        // archive.
        val accepted = frames.filterNot { row ->
            streamEpoch(row.frame) in retiredHistoryEpochs[key].orEmpty()
        }
        if (accepted.isEmpty()) return
        val archive = archive(accountId, sessionId)
        val before = archive.bytesWritten
        // Epochs the archive rejects while merging are retired for this session.
        archive.merge(accepted).forEach { rejected ->
            retiredHistoryEpochs.getOrPut(key) { mutableSetOf() } += rejected
        }
        // Only the growth of this archive's written byte count is charged toward eviction.
        noteWritten(archive.bytesWritten - before)
    }

    @Synchronized
    fun loadFrames(accountId: String, sessionId: String): List<CursorStoredFrame> =
        archive(accountId, sessionId).loadAll()

    @Synchronized
    fun newestFrames(accountId: String, sessionId: String, minFrames: Int): CursorFrameArchive.Window =
        archive(accountId, sessionId).newest(minFrames)

    @Synchronized
    fun framesBefore(
        accountId: String,
        sessionId: String,
        beforeSequence: Long,
        limit: Int,
        gen: String?,
    ): List<CursorStoredFrame>? =
        archive(accountId, sessionId).before(beforeSequence, limit, gen)

    @Synchronized
    fun framesBetween(
        accountId: String,
        sessionId: String,
        after: Long,
        before: Long,
        limit: Int,
        gen: String?,
    ): List<CursorStoredFrame>? = archive(accountId, sessionId)
        .between(after, before, limit, gen)

    @Synchronized
    fun saveFrames(accountId: String, sessionId: String, frames: List<CursorStoredFrame>) {
        val archive = archive(accountId, sessionId)
        val before = archive.bytesWritten
        archive.replace(frames)
        // Dropping the legacy prefs entry stops a later freshly created archive from migrating the
        // old plaintext over this history.
        prefs.edit().remove(key(accountId, sessionId)).apply()
        noteWritten(archive.bytesWritten - before)
    }

    @Synchronized
    fun bucketWrites(accountId: String, sessionId: String): Int =
        archive(accountId, sessionId).bucketWrites

    private fun archive(accountId: String, sessionId: String): CursorFrameArchive {
        val key = key(accountId, sessionId)
        // A hit also refreshes the entry's place in the access order, so active sessions survive
        // the eight-entry bound.
        archives[key]?.let { return it }
        // Hashing both ids gives fixed 64-character hex names. Ids containing path separators
        // cannot escape historyRoot.
        val created = CursorFrameArchive(File(historyRoot, digest(accountId)), digest(sessionId))
        archives[key] = created
        // A fresh archive picks up any legacy plaintext history.
        if (created.index() == null) migrateLegacy(accountId, sessionId, created)
        return created
    }

    private fun migrateLegacy(accountId: String, sessionId: String, archive: CursorFrameArchive) {
        val legacyFile = archive.legacyFile
        // The legacy file is read before the prefs string. A failed file read falls back to the
        // prefs copy, and with neither there is nothing to migrate.
        val legacy = runCatching {
            legacyFile.takeIf(File::exists)?.readText()
        }.getOrNull() ?: prefs.getString(key(accountId, sessionId), null) ?: return
        val array = runCatching { JSONArray(legacy) }.getOrNull() ?: return
        val frames = (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            item.optJSONObject("frame")?.let {
                // The frame's own cursorStreamSequence wins, then the row's "sequence", then 0. A
                // row without a "frame" object is kept whole as a frame with sequence 0.
                CursorStoredFrame(it.optLong("cursorStreamSequence", item.optLong("sequence", 0)), it)
            } ?: CursorStoredFrame(0L, item)
        }
        // Delete the cleartext record only after the archive replacement succeeded.
        if (runCatching { archive.replace(frames) }.isSuccess) {
            legacyFile.delete()
            prefs.edit().remove(key(accountId, sessionId)).apply()
        }
    }

    // Amortizes eviction over every write path without giving an idle reader one.
    private fun noteWritten(bytes: Long) {
        writtenSinceEviction += bytes
        if (writtenSinceEviction < EVICTION_CHECK_BYTES) return
        // The counter resets before the scan, so a scan that fails waits for another 4 MiB of
        // writes. Any surplus over the threshold is discarded: three 1.5 MiB writes trigger at 4.5
        // MiB and restart from 0.
        writtenSinceEviction = 0
        // Oldest files go first until the whole history fits the cap.
        runCatching {
            // Oldest by modification time go first. Total drops only when a delete succeeds, so an
            // undeletable file still counts. Example: 70 MiB held, with the oldest files at 5 and
            // 3 MiB: both are deleted and 62 MiB remain.
            val files = historyRoot.walkTopDown().filter(File::isFile).toList().sortedBy(File::lastModified)
            var total = files.sumOf(File::length)
            files.forEach { file ->
                if (total <= MAX_HISTORY_BYTES) return@forEach
                val length = file.length()
                if (file.delete()) total -= length
            }
        }
    }

    @Synchronized
    fun clearAccount(accountId: String) {
        // Invalidate in-flight history writes before the account's archives are removed.
        historyGeneration += 1
        // Archive keys are "$accountId:$sessionId", so this prefix selects the account's open
        // archives.
        archives.keys.filter { it.startsWith("$accountId:") }.forEach { archives.remove(it) }
        File(historyRoot, digest(accountId)).deleteRecursively()
        val prefix = "$accountId:"
        // This filters only the plain prefs: stop, binding, twin and legacy history entries.
        prefs.edit().apply { prefs.all.keys.filter { it.startsWith(prefix) }.forEach { remove(it) } }.apply()
    }

    fun continuationCommand(accountId: String, origin: String): JSONObject? =
        pendingPrefs.getString("$accountId:continuation:$origin", null)?.let(::JSONObject)

    fun saveContinuationCommand(
        accountId: String,
        origin: String,
        command: JSONObject?,
    ) = check(
        pendingPrefs.edit()
            .putString("$accountId:continuation:$origin", command?.toString())
            .commit(),
    )

    // Twin entries that map a key to itself are ignored.
    fun loadWritableTwins(accountId: String): Map<String, String> {
        // Stored in the plain prefs under the account prefix, so clearAccount removes the twins
        // too.
        val raw = prefs.getString("$accountId:$TWINS_KEY", null) ?: return emptyMap()
        val object_ = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        return object_.keys().asSequence().mapNotNull { key ->
            val twin = object_.stringOrNull(key)?.takeIf { it != key } ?: return@mapNotNull null
            key to twin
        }.toMap()
    }

    fun saveWritableTwins(accountId: String, twins: Map<String, String>) = check(
        prefs.edit().putString("$accountId:$TWINS_KEY", JSONObject(twins).toString()).commit(),
    )

    fun saveDraft(
        accountId: String,
        paperId: String,
        workspace: String,
        source: String,
        revision: String,
        session: CursorSession? = null,
    ) {
        val committed = pendingPrefs.edit().putString(
            "$accountId:draft:$paperId",
            JSONObject()
                .put("workspace", workspace)
                .put("sourceDeviceId", source)
                .put("capabilityRevision", revision)
                .put("originSessionId", session?.originSessionId)
                .put("title", session?.title)
                .put("repositoryId", session?.repositoryId)
                .put("repositoryName", session?.repositoryName)
                .toString(),
        ).commit()
        check(committed)
    }

    fun loadDraft(accountId: String, paperId: String): JSONObject? =
        pendingPrefs.getString("$accountId:draft:$paperId", null)?.let(::JSONObject)

    fun loadStop(accountId: String, sessionId: String): JSONObject? =
        prefs.getString("$accountId:stop:$sessionId", null)?.let(::JSONObject)

    fun saveStop(accountId: String, sessionId: String, request: JSONObject?) {
        // A null request removes the key, since Android treats putString with null as remove.
        val committed = prefs.edit().putString("$accountId:stop:$sessionId", request?.toString()).commit()
        check(committed)
    }

    fun loadBinding(accountId: String, paperId: String): JSONObject? =
        prefs.getString("$accountId:binding:$paperId", null)?.let(::JSONObject)

    fun saveBinding(accountId: String, paperId: String, binding: JSONObject) {
        val committed = prefs.edit().putString("$accountId:binding:$paperId", binding.toString()).commit()
        check(committed)
    }

    // --- Session list: kept in the encrypted prefs -----
    fun saveSessionList(accountId: String, sessions: List<CursorSession>) {
        // Only the first MAX_CACHED_SESSIONS sessions are cached.
        val array = JSONArray(sessions.take(MAX_CACHED_SESSIONS).map { it.toJson() })
        // apply() is asynchronous and unchecked, which is acceptable because the list is only a
        // cached copy.
        pendingPrefs.edit().putString("$accountId:sessions", array.toString()).apply()
    }

    // EMPTY (never throws) on any read failure: the list is only a cached copy.
    fun loadSessionList(accountId: String): List<CursorSession> {
        // Entries that are not objects or have a blank id are skipped.
        val raw = pendingPrefs.getString("$accountId:sessions", null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length())
                .mapNotNull { CursorSession.fromJson(array.optJSONObject(it) ?: return@mapNotNull null) }
                .filter { it.id.isNotBlank() }
        }.getOrDefault(emptyList())
    }

    // --- Pending sends: encrypted metadata + encrypted attachment files -------
    @Synchronized
    fun loadPending(accountId: String): List<CursorPendingSend> {
        sweepDiscardedOnce()
        // Unlike the session list, malformed JSON here throws to the caller instead of reading as
        // empty.
        val secure = pendingPrefs.getString("$accountId:pending", null)?.let {
            val array = JSONArray(it)
            (0 until array.length()).map { index -> CursorPendingSend.fromJson(array.getJSONObject(index)) }
        } ?: return emptyList()
        return secure
    }

    @Synchronized
    fun savePending(accountId: String, pending: List<CursorPendingSend>) {
        // Every stored row starts in the map, so rows missing from `pending` are kept as they are;
        // this call never removes a row.
        val current = loadPending(accountId).associateBy { it.intentId }.toMutableMap()
        pending.forEach { incoming ->
            val previous = current[incoming.intentId]
            // A whole-row save is still merged with the persisted row.
            val candidate = previous?.let { mergePersisted(it, incoming) }
                ?: incoming
            current[incoming.intentId] = candidate
        }
        writePending(accountId, current.values.toList())
    }

    // The transform's result is merged with the persisted row before it is written.
    @Synchronized
    fun updatePending(
        accountId: String,
        intentId: String,
        initial: CursorPendingSend? = null,
        transform: (CursorPendingSend) -> CursorPendingSend,
    ): CursorPendingSend? {
        val current = loadPending(accountId).associateBy { it.intentId }.toMutableMap()
        val existing = current[intentId]
        // `initial` is used only when no row is stored. With neither, nothing is written and null
        // is returned.
        val previous = existing ?: initial ?: return null
        val updated = transform(previous)
        // Only a stored row is merged. A row created from `initial` is written exactly as
        // transformed.
        val merged = existing?.let { mergePersisted(it, updated) } ?: updated
        current[intentId] = merged
        writePending(accountId, current.values.toList())
        return merged
    }

    // Returns the stored row for the same intent, otherwise reserves and stores the candidate.
    @Synchronized
    fun reservePending(accountId: String, candidate: CursorPendingSend): CursorPendingSend {
        val rows = loadPending(accountId)
        // Repeating a reservation for a stored intent returns the stored row and ignores the new
        // candidate.
        rows.firstOrNull { it.intentId == candidate.intentId }?.let { return it }
        val reserved = CursorPendingReservationPolicy.reserve(rows, candidate)
        writePending(accountId, rows + reserved)
        return reserved
    }

    // Runs inside the first loadPending and reconciles every account's ledger with the
    // attachment files left behind by earlier processes.
    private fun sweepDiscardedOnce() {
        // Always reached under the store's monitor through the synchronized loadPending.
        if (discardedSwept) return
        // Set before the work, so a sweep that throws is not retried in this process.
        discardedSwept = true
        runCatching {
            val ledgers = pendingPrefs.all.keys
                .filter { it.endsWith(":pending") }
                .map { it.removeSuffix(":pending") }
                .associateWith { account ->
                    pendingPrefs.getString("$account:pending", null)?.let {
                        val array = JSONArray(it)
                        (0 until array.length()).map { i -> CursorPendingSend.fromJson(array.getJSONObject(i)) }
                    } ?: emptyList()
                }
            // Files written by this process are never candidates.
            val files = pendingDir.listFiles()
                ?.filter { it.isFile && it.lastModified() < processStartedAt }
                ?.map { it.name }
                ?: emptyList()
            val plan = CursorDiscardedSweep.plan(ledgers, files)
            plan.keep.forEach { (account, rows) ->
                if (rows.size != ledgers[account]?.size) writePending(account, rows)
            }
            plan.deleteFiles.forEach { File(pendingDir, it).delete() }
        }
    }

    private fun writePending(accountId: String, rows: List<CursorPendingSend>) {
        val array = JSONArray(rows.map { it.toJson() })
        // Committed synchronously; a rejected write fails the caller.
        val committed = pendingPrefs.edit().putString("$accountId:pending", array.toString()).commit()
        check(committed) { "Cursor message could not be saved" }
        // Bumped only after the commit succeeded.
        pendingChanges.value += 1
    }

    fun saveAttachment(bytes: ByteArray, filename: String, mimeType: String): CursorPendingFile {
        check(pendingDir.isDirectory || pendingDir.mkdirs()) { "Cursor attachment could not be saved" }
        // A fresh random name per attachment, since EncryptedFile refuses to write over an
        // existing file.
        val id = UUID.randomUUID().toString()
        encryptedFile(id).openFileOutput().use { it.write(bytes) }
        return CursorPendingFile(id, filename, mimeType)
    }

    fun readAttachment(file: CursorPendingFile): ByteArray =
        encryptedFile(file.id).openFileInput().use { it.readBytes() }

    private fun encryptedFile(id: String): EncryptedFile {
        // Only lowercase hex and hyphens are accepted, the form UUID.toString() produces. With no
        // slash or dot, a stored id cannot name a path outside pendingDir.
        require(id.matches(Regex("[0-9a-f-]+")))
        return EncryptedFile.Builder(
            context,
            File(pendingDir, id),
            masterKey,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()
    }

    // Wipes every account's stores, attachment files and history archives.
    @Synchronized
    fun clearAll() {
        // Bumped first so history writes started before the wipe are dropped.
        historyGeneration += 1
        prefs.edit().clear().commit()
        // Clearing through the encrypted prefs empties every encrypted entry while keeping the
        // stored keysets that the in-memory instance still uses. Prefs that cannot be opened or
        // decrypted are cleared as a plain file, so the wipe always completes.
        runCatching { pendingPrefs.edit().clear().commit() }.onFailure {
            context.getSharedPreferences("cursor_pending_secure", Context.MODE_PRIVATE).edit().clear().commit()
        }
        pendingDir.deleteRecursively()
        archives.clear()
        historyRoot.deleteRecursively()
        // Propagate only after every store is already empty.
        invalidations.value += 1
    }

    /**
     * Lowercase hex, two characters per byte.
     */
    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun key(accountId: String, sessionId: String) = "$accountId:$sessionId"

    fun continuationAcknowledged(): Boolean = prefs.getBoolean(
        "quanemex_cursor_continuation_known",
        false,
    )

    fun acknowledgeContinuation() =
        prefs.edit().putBoolean("quanemex_cursor_continuation_known", true).apply()

    companion object {
        private const val EVICTION_CHECK_BYTES = 4L * 1024 * 1024
        private const val MAX_CACHED_SESSIONS = 200
        private const val MAX_HISTORY_BYTES = 64L * 1024 * 1024
        private const val TWINS_KEY = "quanemex_cursor_writable_twins"
    }
}

@JvmName("streamEpochOf")
internal fun streamEpoch(frame: JSONObject): String? = frame.streamEpoch()
