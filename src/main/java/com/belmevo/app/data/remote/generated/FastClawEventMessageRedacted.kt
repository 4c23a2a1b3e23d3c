/*
 * Identifies a redacted message by conversation, id, sequence and revision, plus a redaction
 * timestamp string.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawEventMessageRedacted(
    val conversationId: String,
    val kind: String,
    val messageId: String,
    val messageSequence: BigInteger,
    val redactedAt: String,
    val revision: BigInteger
)
