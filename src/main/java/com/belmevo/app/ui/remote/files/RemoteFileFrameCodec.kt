/*
 * Converts RemoteFileMessage values to frames and back. decode tells the two frame kinds apart by
 * the first byte. For control frames it dispatches on "type" and builds every field through small
 * typed readers, each of which throws RemoteFileWireException on a missing, mistyped or
 * out-of-range value. Because one reader set is shared, a field such as "size" or "requestId" is
 * checked the same way in every message that carries it. encode writes the same field names the
 * readers expect, and it applies the same frame-size limit.
 */
package com.belmevo.app.ui.remote.files

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Wire form of the session's "file" data channel. A frame is either a control message, one UTF-8
 * JSON object told apart by "type", or a chunk of file bytes: the byte 0, the transfer id (16
 * bytes), the offset (8 bytes, big-endian) and the payload. Anything malformed throws
 * [RemoteFileWireException]; a well-formed message of an unknown type decodes to
 * [RemoteFileMessage.Ignored].
 */
internal object RemoteFileFrameCodec {
    /**
     * A control frame produced by encode starts with '{', so it never begins with this tag.
     */
    private const val CHUNK_TAG: Byte = 0
    /**
     * 25 bytes: one tag, 16 of transfer id and 8 of offset.
     */
    private const val CHUNK_HEADER_BYTES = 1 + 16 + 8

    /**
     * length lets a caller send a prefix of a reused buffer, so no copy is needed. For example,
     * length 1000 gives a 1025-byte frame. Bad arguments throw IllegalArgumentException from
     * require, not RemoteFileWireException.
     */
    fun encodeChunk(id: UUID, offset: Long, payload: ByteArray, length: Int = payload.size): ByteArray {
        require(offset >= 0 && length in 0..minOf(payload.size, RemoteFileTransferLimits.CHUNK_BYTES))
        // ByteBuffer is big-endian by default, which gives the byte order decode reads back.
        return ByteBuffer.allocate(CHUNK_HEADER_BYTES + length)
            .put(CHUNK_TAG)
            .putLong(id.mostSignificantBits)
            .putLong(id.leastSignificantBits)
            .putLong(offset)
            .put(payload, 0, length)
            .array()
    }

    /**
     * Fields that the decoder treats as optional are left out when null; every other field is
     * always written.
     */
    fun encode(message: RemoteFileMessage): ByteArray {
        val value = JsonObject()
        // Local helper that writes the "type" discriminator the decoder dispatches on.
        fun type(name: String) = value.addProperty("type", name)
        when (message) {
            // Ignored exists only as a decode result for unknown types and has no wire form.
            RemoteFileMessage.Ignored -> throw RemoteFileWireException()
            is RemoteFileMessage.ListRequest -> { type("list"); value.id("requestId", message.requestId); value.addProperty("root", message.root.raw); value.add("path", strings(message.path)) }
            is RemoteFileMessage.Listing -> {
                type("listing"); value.id("requestId", message.requestId)
                value.addProperty("root", message.listing.root.raw)
                value.add("path", strings(message.listing.path))
                value.add("entries", JsonArray().apply { message.listing.entries.forEach { add(entry(it)) } })
                // truncated is always written, because the decoder requires it as a boolean.
                value.addProperty("truncated", message.listing.truncated)
            }
            is RemoteFileMessage.ListFailed -> { type("listFailed"); value.id("requestId", message.requestId); value.addProperty("reason", message.reason.raw) }
            is RemoteFileMessage.Fetch -> { type("fetch"); value.id("id", message.id); value.addProperty("root", message.root.raw); value.add("path", strings(message.path)) }
            is RemoteFileMessage.Accept -> { type("accept"); value.id("id", message.id); value.addProperty("offset", message.offset) }
            is RemoteFileMessage.Reject -> { type("reject"); value.id("id", message.id); value.addProperty("reason", message.reason.raw) }
            is RemoteFileMessage.Cancel -> { type("cancel"); value.id("id", message.id) }
            is RemoteFileMessage.Reveal -> { type("reveal"); value.id("id", message.id) }
            is RemoteFileMessage.Done -> { type("done"); value.id("id", message.id); value.addProperty("savedName", message.savedName) }
            is RemoteFileMessage.Failed -> { type("failed"); value.id("id", message.id); value.addProperty("reason", message.reason.raw) }
            is RemoteFileMessage.Offer -> {
                // sha256 must be 64 lowercase hex characters, or the receiving decoder rejects the
                // whole offer.
                type("offer"); value.id("id", message.id); value.addProperty("name", message.name)
                value.addProperty("size", message.size); value.addProperty("sha256", message.sha256)
            }
            is RemoteFileMessage.Put -> {
                val put = message.put
                // Both ids go out as canonical UUID strings through the id helper.
                type("put"); value.id("id", put.id); value.id("task", put.task)
                // dest is left out when null; the decoder's optionalText reads a missing key and
                // JSON null alike as null.
                put.dest?.let { value.addProperty("dest", it) }
                value.add("rel", strings(put.rel)); value.addProperty("isDirectory", put.isDirectory)
                value.addProperty("size", put.size); value.addProperty("modifiedMs", put.modifiedMs)
                // The raw strategy name is written; on decode RemoteFileConflictStrategy.of maps
                // it back, and an unknown name fails the frame.
                value.addProperty("conflict", put.conflict.raw)
            }
            is RemoteFileMessage.Get -> { type("get"); value.id("id", message.id); value.id("task", message.task); value.addProperty("path", message.path) }
            is RemoteFileMessage.Eof -> { type("eof"); value.id("id", message.id); value.addProperty("sha256", message.sha256) }
            is RemoteFileMessage.Pause -> { type("pause"); value.id("id", message.id) }
            is RemoteFileMessage.TaskEnd -> {
                val end = message.end
                // direction is written raw and read back through RemoteFileHostDirection.of, with
                // the same failure on unknown values.
                type("taskEnd"); value.id("task", end.task); value.addProperty("direction", end.direction.raw)
                value.addProperty("ok", end.ok); value.addProperty("failed", end.failed)
                value.addProperty("name", end.name); value.addProperty("count", end.count); value.addProperty("dir", end.dir)
            }
            is RemoteFileMessage.Ls -> { type("ls"); value.id("requestId", message.requestId); value.addProperty("path", message.path); value.addProperty("offset", message.offset) }
            is RemoteFileMessage.LsResult -> {
                // The listing of a single page carries offset and total so the receiver can ask
                // for the next page.
                type("lsResult"); value.id("requestId", message.requestId); value.addProperty("path", message.path)
                value.add("entries", JsonArray().apply { message.entries.forEach { add(entry(it)) } })
                value.addProperty("offset", message.offset); value.addProperty("total", message.total)
            }
            is RemoteFileMessage.Scan -> { type("scan"); value.id("requestId", message.requestId); value.addProperty("path", message.path); value.addProperty("offset", message.offset) }
            is RemoteFileMessage.ScanResult -> {
                // Each scan item is a nested object with rel, isDirectory, size and modifiedMs,
                // matching the reader in decode.
                type("scanResult"); value.id("requestId", message.requestId)
                value.add("items", JsonArray().apply {
                    message.items.forEach { item ->
                        add(JsonObject().apply {
                            add("rel", strings(item.rel)); addProperty("isDirectory", item.isDirectory)
                            addProperty("size", item.size); addProperty("modifiedMs", item.modifiedMs)
                        })
                    }
                })
                value.addProperty("offset", message.offset); value.addProperty("total", message.total)
            }
            is RemoteFileMessage.Mkdir -> { type("mkdir"); value.id("requestId", message.requestId); value.addProperty("path", message.path); value.addProperty("name", message.name) }
            is RemoteFileMessage.Rename -> {
                // from and to are names within path, each sent as a separate string.
                type("rename"); value.id("requestId", message.requestId); value.addProperty("path", message.path)
                value.addProperty("from", message.from); value.addProperty("to", message.to)
            }
            is RemoteFileMessage.Delete -> { type("delete"); value.id("requestId", message.requestId); value.add("paths", strings(message.paths)) }
            is RemoteFileMessage.OpDone -> { type("opDone"); value.id("requestId", message.requestId); message.name?.let { value.addProperty("name", it) } }
            is RemoteFileMessage.OpFailed -> {
                // failedNames is left out when null. The decoder keeps absent or null apart from
                // an empty array, giving null versus an empty list.
                type("opFailed"); value.id("requestId", message.requestId); value.addProperty("reason", message.reason.raw)
                message.failedNames?.let { value.add("failedNames", strings(it)) }
            }
            is RemoteFileMessage.Exists -> { type("exists"); value.id("requestId", message.requestId); value.addProperty("path", message.path); value.add("names", strings(message.names)) }
            is RemoteFileMessage.ExistsResult -> { type("existsResult"); value.id("requestId", message.requestId); value.add("existing", strings(message.existing)) }
            is RemoteFileMessage.Hashing -> { type("hashing"); value.id("id", message.id) }
            is RemoteFileMessage.Skipped -> { type("skipped"); value.id("id", message.id) }
        }
        // The limit applies to the UTF-8 byte count, not the character count, so non-ASCII names
        // use up more of it.
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        // An oversize message throws here on the sending side, the same as decode would throw on
        // receipt.
        demand(bytes.size <= RemoteFileTransferLimits.MAXIMUM_CONTROL_FRAME_BYTES)
        return bytes
    }

    /**
     * Returns either a Chunk or a Message. Every structural problem surfaces as
     * RemoteFileWireException, so a caller needs only one catch for bad input.
     */
    fun decode(bytes: ByteArray): RemoteFileFrame {
        // An empty frame has no tag byte to test and is rejected first.
        demand(bytes.isNotEmpty())
        if (bytes[0] == CHUNK_TAG) {
            // A 25-byte frame is valid and carries an empty payload; anything shorter cannot hold
            // the header.
            demand(bytes.size in CHUNK_HEADER_BYTES..CHUNK_HEADER_BYTES + RemoteFileTransferLimits.CHUNK_BYTES)
            // Wrapping from index 1 skips the tag; the three long reads then take the high id
            // bits, the low id bits and the offset in that order.
            val input = ByteBuffer.wrap(bytes, 1, bytes.size - 1)
            val id = UUID(input.long, input.long)
            val offset = input.long
            // An offset with its top bit set reads as negative and is rejected.
            demand(offset >= 0)
            // The payload is copied out, so the chunk does not share the caller's frame array.
            return RemoteFileFrame.Chunk(id, offset, bytes.copyOfRange(CHUNK_HEADER_BYTES, bytes.size))
        }
        // The size limit is checked before parsing, so an oversize control frame is never parsed.
        demand(bytes.size <= RemoteFileTransferLimits.MAXIMUM_CONTROL_FRAME_BYTES)
        val value = try {
            // The String constructor replaces malformed UTF-8 rather than throwing. Syntax errors
            // and a top-level value that is not an object both surface as exceptions here and
            // become RemoteFileWireException.
            JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
        } catch (_: Exception) {
            throw RemoteFileWireException()
        }
        return RemoteFileFrame.Message(message(value))
    }

    /**
     * A missing or non-string "type" throws, while an unknown string yields Ignored. Inside a
     * known type, any bad field throws, so a message is either fully built or not built at all.
     * Extra fields are not checked and are skipped.
     */
    private fun message(value: JsonObject): RemoteFileMessage = when (value.text("type")) {
        "list" -> RemoteFileMessage.ListRequest(value.uuid("requestId"), root(value), value.strings("path"))
        "listing" -> RemoteFileMessage.Listing(
            value.uuid("requestId"),
            RemoteFileListing(root(value), value.strings("path"), value.array("entries").map { entry(it.obj()) }, value.bool("truncated")),
        )
        "listFailed" -> RemoteFileMessage.ListFailed(value.uuid("requestId"), value.reason())
        "fetch" -> RemoteFileMessage.Fetch(value.uuid("id"), root(value), value.strings("path"))
        "accept" -> RemoteFileMessage.Accept(value.uuid("id"), value.long("offset").also { demand(it >= 0) })
        "reject" -> RemoteFileMessage.Reject(value.uuid("id"), value.reason())
        "cancel" -> RemoteFileMessage.Cancel(value.uuid("id"))
        "reveal" -> RemoteFileMessage.Reveal(value.uuid("id"))
        "done" -> RemoteFileMessage.Done(value.uuid("id"), value.text("savedName"))
        "failed" -> RemoteFileMessage.Failed(value.uuid("id"), value.reason())
        "offer" -> RemoteFileMessage.Offer(value.uuid("id"), value.text("name"), value.size("size"), value.sha256("sha256"))
        "put" -> RemoteFileMessage.Put(
            RemoteFilePut(
                value.uuid("id"), value.uuid("task"), value.optionalText("dest"), value.strings("rel"),
                value.bool("isDirectory"), value.size("size"), value.long("modifiedMs"),
                RemoteFileConflictStrategy.of(value.text("conflict")) ?: throw RemoteFileWireException(),
            ),
        )
        "get" -> RemoteFileMessage.Get(value.uuid("id"), value.uuid("task"), value.text("path"))
        "eof" -> RemoteFileMessage.Eof(value.uuid("id"), value.sha256("sha256"))
        "pause" -> RemoteFileMessage.Pause(value.uuid("id"))
        "taskEnd" -> RemoteFileMessage.TaskEnd(
            RemoteFileTaskEnd(
                value.uuid("task"),
                RemoteFileHostDirection.of(value.text("direction")) ?: throw RemoteFileWireException(),
                value.count("ok"), value.count("failed"), value.text("name"), value.count("count"), value.text("dir"),
            ),
        )
        "ls" -> RemoteFileMessage.Ls(value.uuid("requestId"), value.text("path"), value.count("offset"))
        "lsResult" -> RemoteFileMessage.LsResult(
            value.uuid("requestId"), value.text("path"), value.array("entries").map { entry(it.obj()) },
            value.count("offset"), value.count("total"),
        )
        "scan" -> RemoteFileMessage.Scan(value.uuid("requestId"), value.text("path"), value.count("offset"))
        "scanResult" -> RemoteFileMessage.ScanResult(
            value.uuid("requestId"),
            value.array("items").map { element ->
                val item = element.obj()
                // Each element of "items" must itself be an object; obj throws for anything else.
                RemoteFileScanItem(item.strings("rel"), item.bool("isDirectory"), item.size("size"), item.long("modifiedMs"))
            },
            value.count("offset"), value.count("total"),
        )
        "mkdir" -> RemoteFileMessage.Mkdir(value.uuid("requestId"), value.text("path"), value.text("name"))
        "rename" -> RemoteFileMessage.Rename(value.uuid("requestId"), value.text("path"), value.text("from"), value.text("to"))
        "delete" -> RemoteFileMessage.Delete(value.uuid("requestId"), value.strings("paths"))
        "opDone" -> RemoteFileMessage.OpDone(value.uuid("requestId"), value.optionalText("name"))
        "opFailed" -> RemoteFileMessage.OpFailed(
            value.uuid("requestId"), value.reason(), value.get("failedNames")?.takeUnless(JsonElement::isJsonNull)?.let { value.strings("failedNames") },
        )
        "exists" -> RemoteFileMessage.Exists(value.uuid("requestId"), value.text("path"), value.strings("names"))
        "existsResult" -> RemoteFileMessage.ExistsResult(value.uuid("requestId"), value.strings("existing"))
        "hashing" -> RemoteFileMessage.Hashing(value.uuid("id"))
        "skipped" -> RemoteFileMessage.Skipped(value.uuid("id"))
        else -> RemoteFileMessage.Ignored
    }

    /**
     * kind and target are written only when set, and the decoder reads them as optional.
     */
    private fun entry(value: RemoteFileEntry) = JsonObject().apply {
        addProperty("name", value.name); addProperty("isDirectory", value.isDirectory)
        addProperty("size", value.size); addProperty("modifiedMs", value.modifiedMs)
        value.kind?.let { addProperty("kind", it) }
        value.target?.let { addProperty("target", it) }
    }

    /**
     * The same entry reader serves both "listing" and "lsResult".
     */
    private fun entry(value: JsonObject) = RemoteFileEntry(
        value.text("name"), value.bool("isDirectory"), value.size("size"), value.long("modifiedMs"),
        value.optionalText("kind"), value.optionalText("target"),
    )

    /**
     * root must be a JSON string; its text is passed to RemoteFileRoot unchanged.
     */
    private fun root(value: JsonObject) = RemoteFileRoot(value.text("root"))

    private fun strings(values: List<String>) = JsonArray().apply { values.forEach(::add) }

    /**
     * UUIDs travel as canonical strings, which uuid reads back through UUID.fromString.
     */
    private fun JsonObject.id(key: String, value: UUID) = addProperty(key, value.toString())

    /**
     * A non-object element in an array fails the frame instead of being skipped.
     */
    private fun JsonElement.obj(): JsonObject = takeIf { it.isJsonObject }?.asJsonObject ?: throw RemoteFileWireException()

    /**
     * A missing key, JSON null, an array or an object all fail here.
     */
    private fun JsonObject.primitive(key: String) =
        get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: throw RemoteFileWireException()

    /**
     * Only JSON strings are accepted; a number or boolean is not turned into text.
     */
    private fun JsonObject.text(key: String): String =
        primitive(key).takeIf { it.isString }?.asString ?: throw RemoteFileWireException()

    /**
     * A missing key or JSON null gives null, but a present non-string value still throws through
     * text.
     */
    private fun JsonObject.optionalText(key: String): String? =
        get(key)?.takeUnless(JsonElement::isJsonNull)?.let { text(key) }

    /**
     * Only JSON true or false pass; the string "true" is rejected.
     */
    private fun JsonObject.bool(key: String): Boolean =
        primitive(key).takeIf { it.isBoolean }?.asBoolean ?: throw RemoteFileWireException()

    private fun JsonObject.long(key: String): Long {
        val value = primitive(key).takeIf { it.isNumber } ?: throw RemoteFileWireException()
        return try {
            // longValueExact accepts a whole value written with a zero fraction but rejects the
            // rest. For example, 3.0 gives 3, while 2.5 and 9223372036854775808 throw and become
            // RemoteFileWireException.
            value.asBigDecimal.longValueExact()
        } catch (_: ArithmeticException) {
            throw RemoteFileWireException()
        }
    }

    /**
     * Sizes must fall between 0 and MAXIMUM_V2_FILE_BYTES inclusive.
     */
    private fun JsonObject.size(key: String): Long = long(key).also { demand(it in 0..RemoteFileTransferLimits.MAXIMUM_V2_FILE_BYTES) }

    /**
     * Checking the range first makes toInt exact, so a count of 4294967296 is rejected instead of
     * wrapping to 0.
     */
    private fun JsonObject.count(key: String): Int = long(key).also { demand(it in 0..Int.MAX_VALUE) }.toInt()

    /**
     * Malformed text makes UUID.fromString throw IllegalArgumentException, which is mapped to the
     * wire error.
     */
    private fun JsonObject.uuid(key: String): UUID = try {
        UUID.fromString(text(key))
    } catch (_: IllegalArgumentException) {
        throw RemoteFileWireException()
    }

    /**
     * Exactly 64 lowercase hex characters; an uppercase digest fails the frame.
     */
    private fun JsonObject.sha256(key: String): String = text(key).also { demand(it.matches(Regex("[0-9a-f]{64}"))) }

    /**
     * reason must be a JSON string; its text then goes through RemoteFileFailure.normalized.
     */
    private fun JsonObject.reason() = RemoteFileFailure.normalized(text("reason"))

    private fun JsonObject.array(key: String): JsonArray =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: throw RemoteFileWireException()

    /**
     * Every element must be a string; a single number or null fails the whole list.
     */
    private fun JsonObject.strings(key: String): List<String> = array(key).map { element ->
        element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString ?: throw RemoteFileWireException()
    }

    /**
     * The single throw point for all range and shape checks, so every rejection has the same
     * exception type.
     */
    private fun demand(valid: Boolean) {
        if (!valid) throw RemoteFileWireException()
    }
}
