/*
 * Dispositions of a create receipt, read from "created" or "replayed" in JSON.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class CreateConversationReceiptDisposition {
    @SerializedName("created")
    CREATED,
    @SerializedName("replayed")
    REPLAYED,
}
