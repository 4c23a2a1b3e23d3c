/*
 * Carries a draft's full text with its conversation, turn and message ids and a chunk index, built
 * from JSON.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class DraftProjection(
	val checkpointCursor: String,
	val conversationId: String,
	val fullText: String,
	val messageId: String,
	val sha256: String,
	val throughChunkIndex: BigInteger,
	val turnId: String,
) {
	companion object {
		/**
		 * Passes the type name and target class to the shared named codec.
		 */
		fun decode(json: String): DraftProjection =
			FastClawNamedCodec.decodeNamed("DraftProjection", json, DraftProjection::class.java)
	}
}
