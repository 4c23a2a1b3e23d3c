package com.belmevo.app.data.remote.generated

/** A turn as projected to the client; code is set once the turn has ended. */
data class TurnProjection(
    val code: TurnTerminalCode?,
    val conversationId: String,
    val turnId: String,
) {
    companion object {
        fun decode(json: String): TurnProjection = FastClawNamedCodec.decodeNamed("TurnProjection", json, TurnProjection::class.java)
    }
}
