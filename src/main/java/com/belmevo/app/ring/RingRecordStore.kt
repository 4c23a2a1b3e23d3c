/*
 * Stores ring audio recordings on disk per owner, under root/<SHA-256 hex of owner>/<recording id
 * hex>/, with one file per chunk, a JSON receipt per chunk, a meta.json per recording and one
 * conversations.json per owner. Chunks arrive through putChunk and are verified against their
 * receipts. recordSeal fixes the expected total, and complete rebuilds and checks the whole
 * recording against that seal. The other methods move meta.state through pending, damaged, lost,
 * deleting and deleted, and deletion-related states block later chunk writes. Every write goes
 * through atomicWrite, and every public method is synchronized on the store, so the
 * read-check-write sequences do not interleave.
 */
package com.belmevo.app.ring

import com.belmevo.app.ring.RingProtocol.AudioChunk
import com.belmevo.app.ring.RingProtocol.RouteSnapshot
import com.belmevo.app.ring.RingProtocol.SealReason
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import org.json.JSONObject

/**
 * With chunks capped at 256 bytes, 2048 chunks give at most 2048 * 256 = 524288 bytes, which is
 * MAX_BYTES.
 */
private const val MAX_CHUNKS = 2048
private const val MAX_BYTES = 524288L

/**
 * File-backed recording store. Each recording is its own directory; each
 * chunk is its own atomically-written file, so a crash mid-write never
 * corrupts previously stored chunks.
 */
class RingRecordStore(private val root: File) {

    /**
     * Total byte length and chunk count of the finished recording, plus a hash that complete
     * compares with a CRC32 taken over all chunk bytes in index order.
     */
    data class Seal(val length: Long, val chunks: Long, val hash: Long, val reason: SealReason)
    data class Meta(
        val id: RecordingId,
        val seal: Seal? = null,
        val startUnix: Long = 0,
        val sealedAtMs: Long = 0,
        val route: RouteSnapshot? = null,
        val ackedAtMs: Long = 0,
        val state: String = "pending",
        val protocolVersion: Int = 1,
        val draft: RingVoiceDraft? = null,
    )

    /**
     * BAD_HASH is also returned for chunks that fail the size, index or offset bounds, not only
     * for a bad checksum.
     */
    enum class Put { STORED, DUPLICATE, BAD_HASH, CONFLICT, IO_ERROR }

    private fun dir(owner: String, id: RecordingId) = File(File(root, digest(owner)), id.hex)
    /**
     * Index 7 maps to c000007.bin; the six-digit padding is what ranges parses back with
     * substring(1, 7).
     */
    private fun chunkFile(owner: String, id: RecordingId, i: Long) = File(dir(owner, id), "c%06d.bin".format(i))

    private data class Receipt(val offset: Long, val length: Int, val hash: Long)
    private fun receiptFile(owner: String, id: RecordingId, i: Long) = File(dir(owner, id), "c%06d.bin.json".format(i))
    /**
     * Returns null when the receipt is missing, unreadable or lacks any of its three keys.
     */
    private fun receipt(owner: String, id: RecordingId, i: Long): Receipt? = runCatching {
        val o = JSONObject(receiptFile(owner, id, i).readText())
        Receipt(o.getLong("offset"), o.getInt("length"), o.getLong("hash"))
    }.getOrNull()
    /**
     * A chunk counts as present only if its receipt exists and its bytes match the recorded length
     * and checksum, so a chunk file without a receipt is treated as absent here.
     */
    private fun verified(owner: String, id: RecordingId, i: Long): ByteArray? = runCatching {
        val r = receipt(owner, id, i) ?: return null
        val data = chunkFile(owner, id, i).readBytes()
        if (data.size !in 1..256 || data.size != r.length || RingProtocol.crc32(data) != r.hash) null
        else data
    }.getOrNull()
    private fun writeReceipt(owner: String, id: RecordingId, i: Long, r: Receipt) {
        val text = JSONObject().put("offset", r.offset).put("length", r.length).put("hash", r.hash).toString()
        atomicWrite(receiptFile(owner, id, i), text.toByteArray())
    }

    /** Store a chunk; storing the same data at the same offset again reports DUPLICATE. */
    @Synchronized
    fun putChunk(owner: String, c: AudioChunk): Put {
        // The offset bound uses the chunk's own length, e.g. offset 524200 with 100 bytes gives
        // 524300 > MAX_BYTES and is refused.
        if (!c.valid || c.data.size !in 1..256 || c.index !in 0 until MAX_CHUNKS || c.offset < 0 || c.offset + c.data.size > MAX_BYTES) return Put.BAD_HASH
        // Once deletion has begun, new chunks are refused so deleted audio cannot reappear.
        if (meta(owner, c.id)?.state in setOf("deleted", "deleting")) return Put.CONFLICT
        val existing = verified(owner, c.id, c.index)
        if (existing != null) {
            // Identical bytes at a different offset still count as a conflict, because the
            // receipt's offset must match too.
            val valid = existing.contentEquals(c.data) && receipt(owner, c.id, c.index)?.offset == c.offset
            return if (valid) Put.DUPLICATE else Put.CONFLICT
        }
        return try {
            // The chunk is written before its receipt, so a crash between the two leaves a chunk
            // that verified() ignores and a retry will overwrite.
            atomicWrite(chunkFile(owner, c.id, c.index), c.data)
            writeReceipt(owner, c.id, c.index, Receipt(c.offset, c.data.size, c.hash))
            // Meta is created on the first stored chunk, with default state pending.
            if (meta(owner, c.id) == null) writeMeta(owner, Meta(id = c.id))
            Put.STORED
        } catch (_: Throwable) {
            Put.IO_ERROR
        }
    }

    /** Contiguous (start, count) ranges of verified chunks held locally. */
    @Synchronized
    fun ranges(owner: String, id: RecordingId): List<Pair<Int, Int>> {
        // Only names of the exact form c######.bin are considered, so receipts and .partial files
        // are skipped.
        val present = dir(owner, id).listFiles()
            ?.mapNotNull {
                if (!it.name.matches(Regex("c[0-9]{6}\\.bin"))) return@mapNotNull null
                val index = it.name.substring(1, 7).toIntOrNull() ?: return@mapNotNull null
                index.takeIf { i -> i in 0 until MAX_CHUNKS && verified(owner, id, i.toLong()) != null }
            }?.sorted() ?: return emptyList()
        val out = mutableListOf<Pair<Int, Int>>()
        for (n in present) {
            val last = out.lastOrNull()
            // Extends the last run when n directly follows it, e.g. present indices 0,1,2,5,6 give
            // (0,3) and (5,2).
            if (last != null && last.first + last.second == n) out[out.size - 1] = last.first to (last.second + 1)
            else out += n to 1
        }
        return out
    }

    @Synchronized
    fun recordSeal(owner: String, id: RecordingId, seal: Seal, startUnix: Long, nowMs: Long) {
        val m = meta(owner, id) ?: Meta(id = id)
        // A seal is recorded at most once, and its length must fit in its chunk count, e.g. 600
        // bytes over 2 chunks exceeds 512 and is ignored.
        if (m.seal != null || seal.length !in 1..MAX_BYTES || seal.chunks !in 1..MAX_CHUNKS || seal.length > seal.chunks * 256) return
        writeMeta(owner, m.copy(seal = seal, startUnix = startUnix, sealedAtMs = nowMs))
    }

    @Synchronized
    fun setRoute(owner: String, id: RecordingId, route: RouteSnapshot) {
        val m = meta(owner, id) ?: Meta(id = id)
        // The first route stays; later calls leave it unchanged.
        if (m.route == null) writeMeta(owner, m.copy(route = route))
    }

    /**
     * Assembles the recording from its chunks in order and validates it against
     * the seal. Missing receipts are written only after the whole recording checks out.
     */
    @Synchronized
    fun complete(owner: String, id: RecordingId): ByteArray? = runCatching {
        val m = meta(owner, id) ?: return null
        val seal = m.seal ?: return null
        if (seal.length !in 1..MAX_BYTES || seal.chunks !in 1..MAX_CHUNKS) return null
        val names = dir(owner, id).list()?.toHashSet() ?: return null
        // Every index below seal.chunks must have a file before any bytes are read.
        for (i in 0 until seal.chunks) if ("c%06d.bin".format(i) !in names) return null

        val out = java.io.ByteArrayOutputStream(seal.length.toInt())
        val crc = java.util.zip.CRC32()
        val pending = mutableListOf<Pair<Long, Receipt>>()
        for (i in 0 until seal.chunks) {
            val data = chunkFile(owner, id, i).readBytes()
            // Stops as soon as the running total would pass the sealed length.
            if (data.size !in 1..256 || out.size() + data.size > seal.length) return null
            val hash = RingProtocol.crc32(data)
            val r = receipt(owner, id, i)
            // A chunk without a receipt gets one computed from the running offset, but it is only
            // written after the whole recording validates.
            if (r == null) pending += i to Receipt(out.size().toLong(), data.size, hash)
            else if (r.offset != out.size().toLong() || r.length != data.size || r.hash != hash) return null
            crc.update(data)
            out.write(data)
        }
        // The assembled length must equal the seal exactly, and the CRC32 over all bytes must
        // equal seal.hash.
        if (out.size().toLong() != seal.length || crc.value != seal.hash) return null

        for ((i, r) in pending) {
            // Opening in append mode and syncing flushes the chunk to disk before its receipt is
            // written, so a receipt never points at unsynced data.
            FileOutputStream(chunkFile(owner, id, i), true).use { it.fd.sync() }
            writeReceipt(owner, id, i, r)
        }
        FileOutputStream(File(dir(owner, id), "meta.json"), true).use { it.fd.sync() }
        syncDirectory(dir(owner, id))
        out.toByteArray()
    }.getOrNull()

    @Synchronized
    fun markAcked(owner: String, id: RecordingId, nowMs: Long) {
        val m = meta(owner, id)
        // Only the first acknowledgement time is kept.
        if (m != null && m.ackedAtMs == 0L) writeMeta(owner, m.copy(ackedAtMs = nowMs))
    }

    /** Persist the state only if deletion has not started first. */
    @Synchronized
    fun setState(owner: String, id: RecordingId, state: String) {
        val m = meta(owner, id) ?: return
        // A deleted or deleting recording can only be rewritten with its current state, so no
        // caller can move it back out of deletion.
        if (m.state !in setOf("deleted", "deleting") || m.state == state) writeMeta(owner, m.copy(state = state))
    }

    /** Marks an unacknowledged recording as damaged. */
    @Synchronized
    fun markDamaged(owner: String, id: RecordingId, length: Long, startUnix: Long) {
        val m = meta(owner, id) ?: Meta(id = id)
        // Acknowledged recordings and those being deleted are left as they are.
        if (m.ackedAtMs != 0L || m.state in setOf("deleted", "deleting")) return
        // An existing seal is kept; otherwise one is built from the given length with zero chunks
        // and hash.
        val seal = m.seal ?: Seal(length, 0, 0, SealReason.NONE)
        writeMeta(owner, m.copy(seal = seal, startUnix = startUnix, state = "damaged"))
    }

    /** Marks an unacknowledged recording as lost and deletes its chunk files. */
    @Synchronized
    fun markLost(owner: String, id: RecordingId, length: Long, startUnix: Long) {
        val m = meta(owner, id) ?: Meta(id = id)
        if (m.ackedAtMs != 0L || m.state in setOf("deleted", "deleting")) return
        val seal = m.seal ?: Seal(length, 0, 0, SealReason.NONE)
        // The lost state is persisted before the chunk files are removed.
        writeMeta(owner, m.copy(seal = seal, startUnix = startUnix, state = "lost"))
        dir(owner, id).listFiles { file ->
            file.name.endsWith(".bin") || file.name.endsWith(".bin.json") || file.name.endsWith(".bin.crc")
        }?.forEach { it.delete() }
    }

    /** Same recording id, upgraded from protocol version 1 to a later version. */
    @Synchronized
    fun setProtocol(owner: String, id: RecordingId, version: Int) {
        val m = meta(owner, id) ?: return
        // Only moves from version 1 upward; a recording already past version 1 keeps its version.
        if (m.protocolVersion == 1 && version >= 2) writeMeta(owner, m.copy(protocolVersion = version))
    }

    @Synchronized
    fun saveDraft(owner: String, id: RecordingId, draft: RingVoiceDraft): Boolean {
        val m = meta(owner, id) ?: return false
        // A draft is only accepted for a pending recording that has already been acknowledged.
        if (m.state != "pending" || m.ackedAtMs == 0L) return false
        // An existing draft may be replaced only by one with the same target.
        if (m.draft != null && m.draft.target != draft.target) return false
        return runCatching { writeMeta(owner, m.copy(draft = draft)) }.isSuccess
    }

    private fun conversationFile(owner: String) = File(File(root, digest(owner)), "conversations.json")

    private fun conversations(owner: String): JSONObject = runCatching {
        JSONObject(conversationFile(owner).readText())
    }.getOrDefault(JSONObject())

    @Synchronized
    fun selectedConversation(owner: String): RingConversation? = runCatching {
        RingConversation.decode(conversations(owner).getJSONObject("selected"))
    }.getOrNull()

    @Synchronized
    fun conversation(owner: String, token: Long): RingConversation? = runCatching {
        RingConversation.decode(conversations(owner).getJSONObject("targets").getJSONObject(token.toString()))
    }.getOrNull()

    /** Selects a conversation; a token already bound to a different conversation is refused. */
    @Synchronized
    fun selectConversation(owner: String, target: RingConversation): Boolean = runCatching {
        require(target.valid)
        // This local root is the conversations JSON document, not the store's root directory.
        val root = conversations(owner)
        val targets = root.optJSONObject("targets") ?: JSONObject()
        targets.optJSONObject(target.token.toString())?.let { existing ->
            val parsed = RingConversation.decode(existing)
            // A token already holding an equal conversation is simply rewritten, and an entry that
            // fails to decode is overwritten.
            if (parsed != null && parsed != target) {
                return@runCatching false
            }
        }
        targets.put(target.token.toString(), target.json())
        // Selecting also records the conversation under its token, so conversation(owner, token)
        // can find it later.
        root.put("selected", target.json()).put("targets", targets)
        atomicWrite(conversationFile(owner), root.toString().toByteArray())
        true
    }.getOrDefault(false)

    @Synchronized
    fun deleteUserCopy(owner: String, id: RecordingId): Boolean = runCatching {
        val m = meta(owner, id) ?: return false
        // Also accepts recordings already deleting or deleted, so an interrupted deletion can be
        // retried.
        if (m.state !in setOf("pending", "damaged", "deleting", "deleted")) return false
        val deleting = m.copy(state = "deleting", draft = null)
        // Writing deleting first makes putChunk refuse new chunks while the files are being
        // removed.
        writeMeta(owner, deleting)
        val directory = dir(owner, id)
        val files = directory.listFiles {
            it.name.endsWith(".bin") || it.name.endsWith(".bin.json") || it.name.endsWith(".bin.crc")
        } ?: throw IllegalStateException("Cannot list recording")
        // Any file that cannot be removed aborts with false and leaves the state at deleting.
        for (file in files) if (!file.delete() || file.exists()) throw IllegalStateException("Cannot delete recording chunk")
        syncDirectory(directory)
        // Deleted is written only after the directory sync, so meta never claims deleted while
        // chunk files may still exist.
        writeMeta(owner, deleting.copy(state = "deleted"))
        true
    }.getOrDefault(false)

    @Synchronized
    fun dropAudio(owner: String, id: RecordingId) {
        // Removes the audio and receipts but leaves meta.json and its state untouched.
        dir(owner, id).listFiles { file ->
            file.name.endsWith(".bin") || file.name.endsWith(".bin.json") || file.name.endsWith(".bin.crc")
        }?.forEach { it.delete() }
    }

    @Synchronized fun meta(owner: String, id: RecordingId): Meta? {
        val f = File(dir(owner, id), "meta.json")
        if (!f.exists()) return null
        // A corrupt or incomplete meta.json is reported as null, the same as a missing one.
        return runCatching { decode(JSONObject(f.readText())) }.getOrNull()
    }

    @Synchronized fun all(owner: String): List<Meta> =
        File(root, digest(owner)).listFiles()?.mapNotNull {
            // Entries that yield no readable meta, such as conversations.json, are skipped.
            runCatching { meta(owner, RecordingId(it.name)) }.getOrNull()
        } ?: emptyList()

    @Synchronized fun eraseAccount(owner: String) {
        File(root, digest(owner)).deleteRecursively()
    }

    private fun writeMeta(owner: String, m: Meta) {
        atomicWrite(File(dir(owner, m.id), "meta.json"), encode(m).toString().toByteArray())
    }

    private fun syncDirectory(directory: File) {
        java.nio.channels.FileChannel.open(directory.toPath(), java.nio.file.StandardOpenOption.READ).use { it.force(true) }
    }

    private fun atomicWrite(file: File, bytes: ByteArray) {
        // Creates the parent directory if needed and throws when that fails.
        check((file.parentFile!!.isDirectory || file.parentFile!!.mkdirs()))
        val tmp = File(file.parentFile, "${file.name}.partial")
        try {
            FileOutputStream(tmp).use { it.write(bytes); it.fd.sync() }
            // The bytes are synced in the .partial file first, then renamed over the target, so
            // readers see either the old file or the complete new one.
            java.nio.file.Files.move(
                tmp.toPath(), file.toPath(),
                java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            )
            // Syncs each directory level up to root's parent so the rename and any newly created
            // directories are durable.
            syncDirectory(file.parentFile!!)
            syncDirectory(file.parentFile!!.parentFile!!)
            syncDirectory(root)
            root.parentFile?.let(::syncDirectory)
        } finally { tmp.delete() }
    }

    private fun encode(m: Meta) = JSONObject().apply {
        put("id", m.id.hex); put("startUnix", m.startUnix); put("sealedAtMs", m.sealedAtMs)
        put("ackedAtMs", m.ackedAtMs); put("state", m.state); put("protocol", m.protocolVersion)
        m.draft?.let { put("draft", it.json()) }
        m.seal?.let {
            put("seal", JSONObject().put("length", it.length).put("chunks", it.chunks)
                .put("hash", it.hash).put("reason", it.reason.code))
        }
        m.route?.let {
            put("route", JSONObject().put("a", it.accountRev).put("p", it.phoneRouteRev)
                .put("v", it.voiceRingRev).put("c", it.contextToken).put("u", it.unix))
        }
    }

    /**
     * Absent optional fields fall back to the Meta defaults, but a seal or route missing any key
     * throws, which meta turns into null.
     */
    private fun decode(o: JSONObject): Meta {
        val seal = o.optJSONObject("seal")?.let {
            Seal(it.getLong("length"), it.getLong("chunks"), it.getLong("hash"),
                SealReason.of(it.getInt("reason")))
        }
        return Meta(
            id = RecordingId(o.getString("id")), seal = seal,
            startUnix = o.optLong("startUnix"), sealedAtMs = o.optLong("sealedAtMs"),
            route = o.optJSONObject("route")?.let {
                RouteSnapshot(it.getLong("a"), it.getLong("p"), it.getLong("v"), it.getLong("c"), it.getLong("u"))
            },
            ackedAtMs = o.optLong("ackedAtMs"),
            state = o.optString("state", "pending"),
            protocolVersion = o.optInt("protocol", 1),
            draft = o.optJSONObject("draft")?.let(RingVoiceDraft::decode),
        )
    }

    /**
     * Hashing the owner gives a fixed 64-character hex directory name, whatever characters the
     * owner string contains.
     */
    private fun digest(owner: String): String =
        MessageDigest.getInstance("SHA-256").digest(owner.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
