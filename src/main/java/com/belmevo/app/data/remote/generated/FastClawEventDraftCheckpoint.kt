/*
 * Carries a message's draft chunks, a sha256 string and the highest chunk index covered.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawEventDraftCheckpoint(
    val chunks: List<FastClawEventDraftCheckpointChunksItem>,
    val kind: String,
    val messageId: String,
    val sha256: String,
    val throughChunkIndex: BigInteger
)
