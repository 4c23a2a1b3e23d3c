/*
 * Describes a file to upload by byte length, media type, name and SHA-256 digest, with protocol
 * version and request id, and builds one from JSON.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class CreateUploadIntentRequest(
    val byteLength: BigInteger,
    val mediaType: String,
    val name: String,
    val protocolVersion: BigInteger,
    val requestId: String,
    val sha256: String
) {
    companion object {
        fun decode(json: String): CreateUploadIntentRequest = FastClawNamedCodec.decodeNamed("CreateUploadIntentRequest", json, CreateUploadIntentRequest::class.java)
    }
}
