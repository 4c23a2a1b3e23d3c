/*
 * Holds one draft chunk's text with its BigInteger position index.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawEventDraftCheckpointChunksItem(
    val index: BigInteger,
    val text: String
)
