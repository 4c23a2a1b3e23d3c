/*
 * Payload of a conflict receipt, carrying the current conversation and its httpStatus.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class ConversationMutationReceiptResponseConflict(
    val current: ConversationProjection,
    val httpStatus: BigInteger,
    val status: String,
)
