/*
 * Tells whether a receipt was newly created or replayed, with lowercase names on the wire.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

public enum class ConversationMutationReceiptDisposition {
    @SerializedName(value = "created") CREATED,
    @SerializedName(value = "replayed") REPLAYED,
}
