/*
 * Describes one stored final result: its byte length as an unbounded BigInteger, a SHA-256 value,
 * a media type and a canonicalization, with persistedAt and retainUntil kept as unparsed strings.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/** Metadata describing one execution final result. */
data class FinalResultManifest(
    val byteLength: BigInteger,

    val canonicalization: String,

    val finalResultRef: String,

    val mediaType: String,

    val persistedAt: String,

    val retainUntil: String,

    val sha256: String,
) {
    companion object {
        fun decode(json: String): FinalResultManifest = FastClawNamedCodec.decodeNamed(schema = "FinalResultManifest", json = json, type = FinalResultManifest::class.java)
    }
}
