/*
 * Carries one engine execution request, including the expected context revision and fencing token;
 * only endUser is nullable, and the fence revision is a BigInteger, so it is not bounded by Long.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class EngineExecutionRequest(
    val agentId: String,
    val conversationFenceRevision: BigInteger,
    val endUser: String?,
    val engineContextKey: String,
    val executionId: String,
    val expectedContextRevision: String,
    val fencingToken: String,
    val requestHash: String
) {
    companion object {
        /**
         * Decodes through the named codec under this type's name.
         */
        fun decode(json: String): EngineExecutionRequest =
            FastClawNamedCodec.decodeNamed("EngineExecutionRequest", json, EngineExecutionRequest::class.java)
    }
}
