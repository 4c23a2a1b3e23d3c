/*
 * Gson reads and writes these states as the lowercase strings in each SerializedName annotation.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class CancelTurnAckState {
    @SerializedName("cancelling")
    CANCELLING,
    @SerializedName("cancelled")
    CANCELLED,
    @SerializedName("already_terminal")
    ALREADY_TERMINAL,
}
