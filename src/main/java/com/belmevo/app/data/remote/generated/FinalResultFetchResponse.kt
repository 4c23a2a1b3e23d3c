/*
 * Pairs a fetched final result's canonical bytes, held as a String, with its execution id,
 * manifest and result hash.
 */
package com.belmevo.app.data.remote.generated

/** Manifest and canonical final-result bytes returned by backend fetch. */
data class FinalResultFetchResponse(
    val canonicalBytes: String,

    val executionId: String,

    val manifest: FinalResultManifest,

    val resultHash: String,
) {
    companion object {
        /**
         * Passes the schema name and the target class to FastClawNamedCodec.
         */
        fun decode(json: String): FinalResultFetchResponse = FastClawNamedCodec.decodeNamed(schema = "FinalResultFetchResponse", json = json, type = FinalResultFetchResponse::class.java)
    }
}
