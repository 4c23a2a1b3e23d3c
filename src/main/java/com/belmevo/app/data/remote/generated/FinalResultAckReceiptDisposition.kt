/*
 * Two dispositions; under Gson, CREATED maps to JSON "created" and REPLAYED to "replayed".
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

/** Final-result acknowledgement disposition. */
enum class FinalResultAckReceiptDisposition {
    @SerializedName("created")
    CREATED,
    @SerializedName("replayed")
    REPLAYED,
}
