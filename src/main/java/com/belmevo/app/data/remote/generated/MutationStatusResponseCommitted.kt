/*
 * Payload of the committed variant, holding the receipt and the raw state string.
 */
package com.belmevo.app.data.remote.generated

data class MutationStatusResponseCommitted(
    val receipt: MutationStatusResponseCommittedReceipt,
    val state: String,
)
