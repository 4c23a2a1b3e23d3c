/*
 * Selects one final result by execution id and result hash; decode builds it from JSON with the
 * shared named codec.
 */
package com.belmevo.app.data.remote.generated

/** Fetch selector for one final result. */
data class FinalResultFetchRequest(
    val executionId: String,
    val resultHash: String,
) {
    companion object {
        fun decode(json: String): FinalResultFetchRequest =
            FastClawNamedCodec.decodeNamed("FinalResultFetchRequest", json, FinalResultFetchRequest::class.java)
    }
}
