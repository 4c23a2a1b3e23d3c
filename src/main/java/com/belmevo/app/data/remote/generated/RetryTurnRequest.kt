/*
 * Describes a request to retry an earlier turn, naming that turn in retryOfTurnId beside the new
 * turnId, and decodes one from JSON via FastClawNamedCodec.decodeNamed.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class RetryTurnRequest(
    val clientMessageId: String,
    val conversationId: String,
    val protocolVersion: BigInteger,
    val requestId: String,
    val retryOfTurnId: String,
    val turnId: String
) {
    companion object {
        fun decode(json: String): RetryTurnRequest {
            return FastClawNamedCodec.decodeNamed("RetryTurnRequest", json, RetryTurnRequest::class.java)
        }
    }
}
