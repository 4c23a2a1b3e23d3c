/*
 * Unit tests that call the Claude Code job rules directly: plain policy functions plus an outbox
 * store kept in a temporary directory. The outbox store is checked for keeping one record per
 * bubble, reading attachments whole or not at all, and stamping dispatch times. An upload loop is
 * driven by fake lambdas to test resuming after a failure and waiting. Answer encoding, ask
 * resolution, transcript appends, catch-up captions, entry-to-row mapping and composer restoring
 * are each checked on small inputs. The tests share no state.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCOption
import com.belmevo.app.data.model.CCQuestion
import com.belmevo.app.ui.chat.PendingAttachment
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Claude Code jobs rest on: the send outbox, asks, the transcript window, rows. */
class CCRulesTest {
    /**
     * The uuid comes from the kind, so two entries of the same kind share a uuid; the two
     * positional false and null arguments are the same for every entry.
     */
    private fun entry(kind: String, text: String?, name: String? = null, input: String? = null) =
        CCEntry(kind, text, name, input, false, null, uuid = "u-$kind")

    @Test
    fun outboxKeepsOneRecordPerBubbleAndReadsAttachmentsWhole() {
        val root = Files.createTempDirectory("outbox").toFile()
        val store = CCOutboxStore(root)
        val first = store.enqueue("ana", "s1", "/w", "b1", "hi", "hi", listOf(Triple("a.png", "image/png", byteArrayOf(1, 2))))!!
        // Same account, session and bubble "b1" with other text and no attachments: the store
        // returns the existing record, so the ids match.
        val again = store.enqueue("ana", "s1", "/w", "b1", "other", "other", emptyList())!!
        assertEquals(first.id, again.id)
        assertEquals(listOf(1, 2), store.attachmentBytes("ana", first)!!.single().map { it.toInt() })
        // The clock is passed in as nowMs, so the stamp of 5 can be read back exactly.
        assertTrue(store.markDispatched("ana", "s1", first.id, nowMs = 5))
        assertEquals(5L, store.record("ana", "s1", first.id)!!.dispatchedAtMs)
        // One missing payload file makes the whole read fail.
        File(root.listFiles()!!.single(), first.attachments.single().localFile).delete()
        assertNull(store.attachmentBytes("ana", first))
    }

    @Test
    fun uploadsResumeAfterTheLastFinishedOneAndWaitWhileOffline() = runBlocking {
        val uploaded = mutableListOf<Int>()
        // failOnce makes the upload of index 1 throw a 503 the first time only.
        var failOnce = true
        // sleep is a no-op, so the retry does not stall the test.
        val outcome = uploadCCOutboxAttachments(
            count = 3, isCurrent = { true }, prepare = { "s1" }, sessionReady = { true },
            upload = { index, _ ->
                if (index == 1 && failOnce) { failOnce = false; error("HTTP 503 busy") }
                uploaded += index
                CCOutboxUploaded("f$index", "text/plain", "https://media/$index")
            },
            sleep = {},
        )
        // Index 1 threw before it was recorded, so 0 appears once: the retry went on from index 1,
        // not from 0.
        assertEquals(listOf(0, 1, 2), uploaded)
        assertEquals(3, (outcome as CCOutboxUploadOutcome.Uploaded).items.size)
        // These arguments are positional; the third lambda returns false, and the upload lambda
        // would throw "never". So the outcome is Waiting without any upload.
        val offline = uploadCCOutboxAttachments(1, { true }, { false }, { "s1" }, { true }, { _, _ -> error("never") })
        assertEquals(CCOutboxUploadOutcome.Waiting, offline)
        // An HTTP 413 on attempt 1 gives Fail with AttachmentTooLarge.
        assertEquals(CCOutboxStep.Fail(CCOutboxFailureReason.AttachmentTooLarge), CCOutboxRetryPolicy.uploadStep(CCOutboxErrorKind.Http(413), 1))
    }

    @Test
    fun termAnswersSendOptionIndexesAndOtherText() {
        val question = CCQuestion("Pick", null, false, listOf(CCOption("yes", null, null), CCOption("no", null, null)))
        // "no" is option index 1, so selected holds 1; "maybe later" matches no option label and
        // goes into otherText.
        val sent = termAnswers(mapOf("Pick" to listOf("no", "maybe later")), listOf(question)).getJSONObject(0)
        assertEquals(1, sent.getJSONArray("selected").getInt(0))
        assertEquals("maybe later", sent.getString("otherText"))
        // A runner ask whose tool result came back is resolved: it is not answered again.
        val ask = CCAskRequest("tui-ask:tool-1:1", listOf(question), runner = true)
        // This block's toolUseId "tool-1" is the id inside the ask's "tui-ask:tool-1:1".
        val blocks = listOf(CCBlock("r", CCBlockKind.ToolResult, "done", toolUseId = "tool-1"))
        assertTrue(reconcileAskPresentation(blocks, ask).resolved)
    }

    @Test
    fun transcriptAppendsOnlyWithoutAHole() {
        assertEquals(AgentTranscriptAppendPolicy.Action.ACCEPT_OPEN_WINDOW, AgentTranscriptAppendPolicy.action(true, 0, 40, 2))
        // With the window closed, 10 against 12 leaves a hole and the entry is dropped; 10 against
        // 10 appends.
        assertEquals(AgentTranscriptAppendPolicy.Action.DROP_GAP, AgentTranscriptAppendPolicy.action(false, 10, 12, 2))
        assertEquals(AgentTranscriptAppendPolicy.Action.APPEND, AgentTranscriptAppendPolicy.action(false, 10, 10, 2))
        // A visible working row hides the catch-up caption; a failed reconcile while silent is stale.
        assertEquals(CCCatchUpCaption.Hidden, CCCatchUpCaptionPolicy.caption(true, true, true, true, true, false))
        // Same flags as the Hidden case except the fifth is false, which yields Stale.
        assertEquals(CCCatchUpCaption.Stale, CCCatchUpCaptionPolicy.caption(true, true, true, true, false, false))
    }

    @Test
    fun committedRowsMapTranscriptEntriesToBlocks() {
        // The index 7 and the hidden flag pass straight to the single row.
        val user = ccCommittedRows(entry("user_text", "look"), 7, hidden = true, mediaExhausted = false).single()
        assertEquals(CCBlockKind.User, user.kind)
        assertEquals(7, user.sourceIndex)
        assertTrue(user.hiddenOnOfficialWindow)
        // The row text is the command taken from the input JSON, not the raw JSON.
        val tool = ccCommittedRows(entry("tool_use", null, "Bash", """{"command":"ls -la"}"""), 8, false, false).single()
        assertEquals("ls -la", tool.text)
        assertEquals("Bash", tool.toolName)
        // Thinking text that is only whitespace yields no row.
        assertTrue(ccCommittedRows(entry("thinking", " "), 9, false, false).isEmpty())
    }

    @Test
    fun aFailedSendComesBackWithTheAttachmentsItLinked() {
        val sent = PendingAttachment(filename = "a.png", mediaType = "image/png", bytes = byteArrayOf(1), uploadedUrl = "https://m/a.png")
        // The map is keyed by uploaded URL, so the image link resolves to the sent attachment and
        // is taken out of the text, which leaves only spacing to trim.
        val restored = AgentComposerRestorePolicy.fromPayload("fix this\n\n![a.png](https://m/a.png)", mapOf(sent.uploadedUrl!! to sent))
        assertEquals("fix this", restored.text.trim())
        assertEquals(listOf(sent.id), restored.attachments.map { it.id })
        // An unknown link keeps the whole payload as text.
        assertFalse(AgentComposerRestorePolicy.fromPayload("x\n\n[b](https://other/b)", emptyMap()).attachments.isNotEmpty())
    }
}
