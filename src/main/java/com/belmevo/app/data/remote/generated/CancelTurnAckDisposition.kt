/*
 * Gson maps each constant to the lowercase JSON string in its SerializedName.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class CancelTurnAckDisposition {
    @SerializedName("created")
    CREATED,
    @SerializedName("replayed")
    REPLAYED,
}
