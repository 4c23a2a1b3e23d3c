/*
 * Models a status reply as one of three variants, each wrapping its own payload class; decode
 * passes the type name and class to FastClawNamedCodec.
 */
package com.belmevo.app.data.remote.generated

sealed interface MutationStatusResponse {
    data class NotFound(val value: MutationStatusResponseNotFound) : MutationStatusResponse
    data class Pending(val value: MutationStatusResponsePending) : MutationStatusResponse
    data class Committed(val value: MutationStatusResponseCommitted) : MutationStatusResponse

    companion object {
        fun decode(json: String): MutationStatusResponse =
            FastClawNamedCodec.decodeNamed("MutationStatusResponse", json, MutationStatusResponse::class.java)
    }
}
