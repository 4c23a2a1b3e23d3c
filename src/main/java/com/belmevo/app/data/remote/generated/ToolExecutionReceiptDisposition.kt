/*
 * Receipt dispositions, which the Gson annotations read from lowercase JSON strings.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class ToolExecutionReceiptDisposition {
    @SerializedName("created") CREATED,
    @SerializedName("replayed") REPLAYED,
}
