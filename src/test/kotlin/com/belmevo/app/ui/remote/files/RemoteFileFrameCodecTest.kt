/*
 * Sends file-channel frames through RemoteFileFrameCodec in both directions. Messages must decode
 * to equal messages, and chunks must keep their id, offset and only the counted bytes. An unknown
 * type decodes to Ignored, while malformed frames raise RemoteFileWireException.
 */
package com.belmevo.app.ui.remote.files

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** R7: the messages and file chunks of the "file" channel. */
class RemoteFileFrameCodecTest {
    /**
     * The cast fails the test if the codec returns a chunk instead of a message.
     */
    private fun roundTrip(message: RemoteFileMessage) =
        (RemoteFileFrameCodec.decode(RemoteFileFrameCodec.encode(message)) as RemoteFileFrame.Message).message

    @Test
    fun messagesSurviveTheWire() {
        val put = RemoteFilePut(UUID.randomUUID(), UUID.randomUUID(), "/Users/a/Desktop", listOf("dir", "a b.txt"), false, 12, 1_700_000_000_000, RemoteFileConflictStrategy.KeepBoth)
        val listed = RemoteFileMessage.LsResult(UUID.randomUUID(), "/Users/a", listOf(RemoteFileEntry("Desktop", true, 0, 5, "desktop", "/Users/a/Desktop")), 0, 1)
        listOf(
            RemoteFileMessage.Put(put),
            listed,
            RemoteFileMessage.OpFailed(UUID.randomUUID(), RemoteFileFailure.PermissionDenied, listOf("x")),
            RemoteFileMessage.Failed(UUID.randomUUID(), RemoteFileFailure.DiskFull),
        ).forEach { assertEquals(it, roundTrip(it)) }
    }

    @Test
    fun chunksCarryIdOffsetAndBytes() {
        val id = UUID.randomUUID()
        val buffer = ByteArray(20) { it.toByte() }
        // Only the first 8 of the 20 buffer bytes are encoded, so the decoded chunk must equal a
        // copy of those 8 bytes and not the whole buffer.
        val chunk = RemoteFileFrameCodec.decode(RemoteFileFrameCodec.encodeChunk(id, 65_536, buffer, 8))
        assertEquals(RemoteFileFrame.Chunk(id, 65_536, buffer.copyOf(8)), chunk)
    }

    @Test
    fun unknownTypesAreIgnoredAndBrokenFramesRefused() {
        val unknown = RemoteFileFrameCodec.decode("""{"type":"future"}""".toByteArray())
        assertEquals(RemoteFileFrame.Message(RemoteFileMessage.Ignored), unknown)
        // A non-UUID id, a message without its fields, and a short frame that starts with a zero
        // byte must each fail with the wire exception, not with some other error.
        listOf("""{"type":"accept","id":"nope","offset":0}""", """{"type":"done"}""", "\u0000short").forEach {
            val refused = runCatching { RemoteFileFrameCodec.decode(it.toByteArray()) }.exceptionOrNull()
            // The frame text is the assertion message, so a failure names the input that got
            // through.
            assertTrue(it, refused is RemoteFileWireException)
        }
    }
}
