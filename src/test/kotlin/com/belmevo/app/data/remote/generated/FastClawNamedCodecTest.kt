/*
 * Checks the generated named codec by decoding JSON fixtures against a named schema and reading
 * the disposition. A valid turn request is ACCEPTED and reports both union branches of its
 * content. A fraction where an integer belongs, a null where a string is required, or a number in
 * place of text is REJECTED. An event envelope of an unknown kind marked required gives
 * CURSOR_NOT_ADVANCED, and an unknown compatibility value is rejected.
 */
package com.belmevo.app.data.remote.generated

import org.junit.Assert.assertEquals
import org.junit.Test

class FastClawNamedCodecTest {
    /**
     * The content array holds one entry of each known kind, text and file_ref.
     */
    private val turn = """{"clientMessageId":"c","content":[{"kind":"text","text":"hi"},{"kind":"file_ref","fileId":"f"}],""" +
        """"conversationId":"v","protocolVersion":2,"requestId":"r","turnId":"t"}"""

    private fun disposition(schema: String, json: String) = FastClawNamedCodec.decodeFixture(schema, json).disposition

    @Test
    fun turnRequestRoundTripsAndCoversBothContentBranches() {
        assertEquals(FastClawFixtureDisposition.ACCEPTED, disposition("CreateTurnRequest", turn))
        assertEquals(
            setOf("UserInputContent.Text", "UserInputContent.FileRef"),
            FastClawNamedCodec.coveredKnownUnionBranches("CreateTurnRequest", turn),
        )
    }

    @Test
    fun schemaRejectsFractionsNullsAndWrongTypes() {
        // Each replacement breaks one field: protocolVersion becomes 2.5, turnId becomes null, and
        // the text becomes 3.
        assertEquals(FastClawFixtureDisposition.REJECTED, disposition("CreateTurnRequest", turn.replace(":2,", ":2.5,")))
        assertEquals(FastClawFixtureDisposition.REJECTED, disposition("CreateTurnRequest", turn.replace("\"t\"", "null")))
        assertEquals(FastClawFixtureDisposition.REJECTED, disposition("CreateTurnRequest", turn.replace("\"hi\"", "3")))
    }

    @Test
    fun unknownRequiredEventHoldsTheCursor() {
        val envelope = """{"compatibility":"required","conversationId":"v","cursor":"c","event":{"kind":"x.new"},""" +
            """"eventId":"e","occurredAt":"now","protocolVersion":2,"sequence":1,"turnId":null}"""
        // An unknown required event still decodes, but the cursor is held where it is.
        assertEquals(FastClawFixtureDisposition.CURSOR_NOT_ADVANCED, disposition("EventEnvelope", envelope))
        assertEquals(FastClawFixtureDisposition.REJECTED, disposition("EventEnvelope", envelope.replace("required", "bogus")))
    }
}
