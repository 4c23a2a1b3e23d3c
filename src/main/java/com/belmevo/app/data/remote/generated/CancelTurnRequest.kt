/*
 * Carries the identifiers and protocol version of a cancel request, decoded from JSON.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class CancelTurnRequest(
    val clientMessageId: String,
    val conversationId: String,
    val protocolVersion: BigInteger,
    val requestId: String,
    val turnId: String,
) {
    companion object {
        /**
         * Passes the type name and target class to FastClawNamedCodec.decodeNamed.
         */
        fun decode(json: String): CancelTurnRequest = FastClawNamedCodec.decodeNamed(
            "CancelTurnRequest",
            json,
            CancelTurnRequest::class.java,
        )
    }
}
