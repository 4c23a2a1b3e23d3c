/*
 * Gson maps the JSON strings "succeeded" and "failed" to these two outcome constants.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class FastClawEventToolCompletedOutcome {
    @SerializedName("succeeded")
    SUCCEEDED,
    @SerializedName("failed")
    FAILED
}
