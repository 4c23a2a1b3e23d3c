/*
 * Marks a receipt as created or replayed, using Gson's lowercase JSON names.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class ConversationDeletedReceiptDisposition {
    @SerializedName("created")
    CREATED,
    @SerializedName("replayed")
    REPLAYED,
}
