/*
 * Maps the lowercase wire strings "succeeded" and "cancelled" onto the two enum constants through
 * Gson.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class FastClawEventTurnFinishedState {
    @SerializedName("succeeded") SUCCEEDED,
    @SerializedName("cancelled") CANCELLED,
}
