package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/** Error response used when an idempotency key is reused. */
data class IdempotencyKeyReusedError(
    val error: String,

    val httpStatus: BigInteger,

    val requestId: String,
) {
    companion object {
        /**
         * httpStatus is a BigInteger, so Kotlin rejects comparing it with == against an Int
         * literal.
         */
        fun decode(json: String): IdempotencyKeyReusedError = FastClawNamedCodec.decodeNamed(schema = "IdempotencyKeyReusedError", json = json, type = IdempotencyKeyReusedError::class.java)
    }
}
