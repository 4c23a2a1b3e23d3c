/*
 * Checks the pure decision functions of the chat send path by calling them with literal inputs:
 * how a message status and three flags map to a presentation and to delete rights, which modes may
 * transmit, how the outbox uploader retries, fails or joins attachments, how an agent-rail send
 * context is scoped, and when a turn-queue status appears. The uploader test runs inside
 * runBlocking and passes its reading, uploading and waiting in as lambdas, so tries and waits can
 * be counted without any network.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.websocket.MessageAttachment
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the send path and the offline outbox rest on. */
class ChatSendRulesTest {
    @Test
    fun presentationFollowsStatusConnectivityAndQueue() {
        // A "failed" status gives FAILED even though the second flag is true, so the status is
        // checked before the flags.
        assertEquals(QuanemexSendPresentation.FAILED, QuanemexSendPolicy.presentation("failed", true, false, false))
        // For "sending" the three flags choose the result: (false, true, true) waits for the
        // connection, all false waits after the send, and (true, true, false) is queued.
        assertEquals(QuanemexSendPresentation.WAITING_FOR_CONNECTION, QuanemexSendPolicy.presentation("sending", false, true, true))
        assertEquals(QuanemexSendPresentation.WAITING_AFTER_SEND, QuanemexSendPolicy.presentation("sending", false, false, false))
        assertEquals(QuanemexSendPresentation.QUEUED, QuanemexSendPolicy.presentation("sending", true, true, false))
        // With a null status and the same flags as the failed case, the result is NONE.
        assertEquals(QuanemexSendPresentation.NONE, QuanemexSendPolicy.presentation(null, true, false, false))
        // Only failed rows and sends that never left the phone may be deleted.
        assertTrue(QuanemexSendPolicy.allowsDelete("failed", false))
        // For a "sending" row the second flag alone decides: true allows the delete, false forbids
        // it.
        assertTrue(QuanemexSendPolicy.allowsDelete("sending", true))
        assertFalse(QuanemexSendPolicy.allowsDelete("sending", false))
    }

    @Test
    fun relayModesNeedTheComputerPluginButWaitWhileOffline() {
        // A relay mode with its first flag false waits rather than failing; with the first flag
        // true and the second false it fails as computer-offline, while "cloud" with the same
        // flags transmits.
        assertEquals(QuanemexTransmitGate.WAIT_FOR_CONNECTION, QuanemexSendPolicy.transmitGate("myopenclaw", false, false))
        assertEquals(QuanemexTransmitGate.FAIL_COMPUTER_OFFLINE, QuanemexSendPolicy.transmitGate("myhermes", true, false))
        assertEquals(QuanemexTransmitGate.TRANSMIT, QuanemexSendPolicy.transmitGate("cloud", true, false))
    }

    @Test
    fun uploadRetriesOnlyTransientFailuresTwice() = runBlocking {
        // The attachment has only a local path "p", so uploadAll must either join a pick upload or
        // read the bytes and upload them.
        val item = MessageAttachment("", "image/png", "a.png", localPath = "p")
        var uploads = 0
        val waits = mutableListOf<Long>()
        // Every upload throws "HTTP 503", so the outcome can only come from the retry rule.
        val outcome = QuanemexOutboxUploader.uploadAll(
            listOf(item),
            joinPickUpload = { null },
            read = { byteArrayOf(1) },
            upload = { _, _, _ -> uploads++; throw IllegalStateException("HTTP 503") },
            wait = { waits += it },
            stillCurrent = { true },
        )
        assertTrue(outcome is QuanemexOutboxUploader.Outcome.Failed)
        // Three tries means two retries, each preceded by one wait.
        assertEquals(3, uploads)
        // The waits grow from 1,000 ms to 3,000 ms, and no wait follows the last failed try.
        assertEquals(listOf(1_000L, 3_000L), waits)
        // A refused type stops at once, and a finished pick upload is joined without uploading.
        val refused = QuanemexOutboxUploader.uploadAll(listOf(item), { null }, { byteArrayOf(1) }, { _, _, _ -> throw IllegalStateException("HTTP 415") }, {}, { true })
        // The "HTTP 415" message is mapped to ATTACHMENT_UNSUPPORTED as the failure reason.
        assertEquals(QuanemexSendFailure.ATTACHMENT_UNSUPPORTED, (refused as QuanemexOutboxUploader.Outcome.Failed).failure.reason)
        // The join lambda returns a URL and upload would throw if called, so a Ready outcome shows
        // that the join result was used in place of an upload.
        val joined = QuanemexOutboxUploader.uploadAll(listOf(item), { "https://m/a" }, { null }, { _, _, _ -> error("no upload") }, {}, { true })
        assertEquals("https://m/a", (joined as QuanemexOutboxUploader.Outcome.Ready).attachments.single().url)
    }

    @Test
    fun retryContextRestoresOnlyForItsOwnAccountSessionAndMode() {
        // A new "cloud" send gets an agentComputerTarget whose state is "unselected", added next
        // to the given preferredAgents.
        val wire = AgentRailSendContext.wireForNewSend("cloud", JSONObject().put("preferredAgents", "cc"))!!
        assertEquals("unselected", wire.getJSONObject("agentComputerTarget").getString("state"))
        // The capture is keyed by user, session and mode.
        val saved = AgentRailSendContext.capture("u1", "s1", "cloud", wire)
        assertEquals("cc", AgentRailSendContext.restore(saved, "u1", "s1", "cloud")!!.getString("preferredAgents"))
        // A different user, or in the next line a different session, gets null instead of the
        // saved context.
        assertNull(AgentRailSendContext.restore(saved, "u2", "s1", "cloud"))
        assertNull(AgentRailSendContext.restore(saved, "u1", "s2", "cloud"))
        // In "myopenclaw" mode nothing is captured at all.
        assertNull(AgentRailSendContext.capture("u1", "s1", "myopenclaw", wire))
    }

    @Test
    fun queuedTurnStatusComesOnlyFromCloudSessions() {
        // The same session id is in both sets of the pair.
        val queued = setOf("s1") to setOf("s1")
        // In "cloud" mode, connected, with "s1" in both sets, the status is QUEUED_ACCOUNT_CAP.
        assertEquals(FastClawTurnFramePolicy.QUEUED_ACCOUNT_CAP, turnQueueStatus(queued, emptySet(), "s1", com.belmevo.app.websocket.ConnectionState.CONNECTED, "cloud"))
        // With "s1" only in the first set and the connection down, the status is UNCONFIRMED.
        assertEquals(FastClawTurnFramePolicy.UNCONFIRMED, turnQueueStatus(setOf("s1") to emptySet(), emptySet(), "s1", com.belmevo.app.websocket.ConnectionState.DISCONNECTED, "cloud"))
        // The same queued input in "myopenclaw" mode gives no status.
        assertNull(turnQueueStatus(queued, emptySet(), "s1", com.belmevo.app.websocket.ConnectionState.CONNECTED, "myopenclaw"))
    }
}
