/*
 * Receipt outcomes; the Gson annotations map each constant to a lowercase JSON string, such as
 * aborted_not_dispatched.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class ToolExecutionReceiptOutcome {
    @SerializedName("succeeded") SUCCEEDED,
    @SerializedName("failed") FAILED,
    @SerializedName("aborted_not_dispatched") ABORTED_NOT_DISPATCHED,
    @SerializedName("unknown") UNKNOWN,
}
