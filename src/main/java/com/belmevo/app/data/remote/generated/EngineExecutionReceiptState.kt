/*
 * Lists the receipt's execution states; Gson maps each constant from its lowercase wire name
 * through SerializedName.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class EngineExecutionReceiptState {
    @SerializedName("accepted")
    ACCEPTED,
    @SerializedName("running")
    RUNNING,
    @SerializedName("completed")
    COMPLETED,
    @SerializedName("aborted")
    ABORTED,
    @SerializedName("unknown")
    UNKNOWN,
}
