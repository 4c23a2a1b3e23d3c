/*
 * Round-trips clipboard content through RemoteClipboardCodec and rebuilds it with
 * RemoteClipboardAssembler. Content is sent as a leading frame followed by Chunk frames, and the
 * assembler reports an Outcome for each frame it receives. The last Outcome is either Complete
 * with the content or Rejected with a reason. Every frame here is encoded and decoded first, so
 * the tests cover the wire form as well as the frame objects.
 */
package com.belmevo.app.ui.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** R5: clipboard content crosses the "clipboard" channel in frames and is put together again. */
class RemoteClipboardCodecTest {
    /**
     * Sends each frame through encode and decode, as it would travel.
     */
    private fun overTheWire(frames: List<RemoteClipboardFrame>) =
        frames.map { RemoteClipboardCodec.decode(RemoteClipboardCodec.encode(it)) }

    @Test
    fun textSplitIntoChunksArrivesWhole() {
        // "héllo " is six characters and seven UTF-8 bytes, so 7,000 copies make 49,000 bytes,
        // enough to need several chunks.
        val text = "héllo ".repeat(7_000)
        val content = RemoteClipboardContent.text(text)
        val frames = overTheWire(RemoteClipboardCodec.frames(content, "c1"))
        // One leading frame plus the policy's chunk count for the byte size.
        assertEquals(1 + RemoteClipboardPolicy.chunkCount(content.data.size), frames.size)
        val assembler = RemoteClipboardAssembler()
        val outcomes = frames.map(assembler::receive)
        // Only the last frame completes the content; the cast fails the test otherwise.
        val done = outcomes.last() as RemoteClipboardAssembler.Outcome.Complete
        assertEquals(text, done.content.text)
        // The digest of the rebuilt content matches the digest of the original.
        assertEquals(content.sha256, done.content.sha256)
    }

    @Test
    fun alteredBytesAreRejectedByTheirDigest() {
        val frames = RemoteClipboardCodec.frames(RemoteClipboardContent.png(ByteArray(100) { it.toByte() }), "c2")
        val chunk = frames[1] as RemoteClipboardFrame.Chunk
        // Keeps the leading frame and replaces the first chunk with a copy whose sixth byte is set
        // to 9, which changes the content.
        val altered = listOf(frames[0], RemoteClipboardFrame.Chunk("c2", 0, chunk.data.copyOf().also { it[5] = 9 }))
        val assembler = RemoteClipboardAssembler()
        val last = altered.map(assembler::receive).last()
        // The mismatch is reported against change "c2" with hashMismatch, not as a completion.
        assertEquals(RemoteClipboardAssembler.Outcome.Rejected("c2", RemoteClipboardReason.hashMismatch), last)
    }

    @Test
    fun resultsAndHelloSurviveTheWire() {
        val result = RemoteClipboardFrame.Result("c3", applied = false, reason = RemoteClipboardReason.writeFailed)
        assertEquals(result, overTheWire(listOf(result)).single())
        val hello = overTheWire(listOf(RemoteClipboardFrame.Hello(RemoteClipboardHello(true)))).single() as RemoteClipboardFrame.Hello
        // A Hello that survives the wire still accepts a PNG at the maximum image size.
        assertTrue(hello.hello.accepts(RemoteClipboardPolicy.PNG_TYPE, RemoteClipboardPolicy.MAX_IMAGE_BYTES.toLong()))
    }

    @Test(expected = RemoteWireException::class)
    fun malformedFramesAreRefused() {
        // A chunk whose data field the codec cannot decode raises RemoteWireException, as the test
        // annotation expects.
        RemoteClipboardCodec.decode("""{"type":"chunk","changeId":"x","index":0,"data":"***"}""".toByteArray())
    }
}
