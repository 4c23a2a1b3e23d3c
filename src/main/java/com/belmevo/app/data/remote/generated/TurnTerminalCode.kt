package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

/**
 * Why a turn ended: required on turn.failed, optional on turn.finished.
 */
enum class TurnTerminalCode {
    @SerializedName("WINDOW_EXCEEDED") WINDOW_EXCEEDED,
    @SerializedName("USAGE_LIMIT_REACHED") USAGE_LIMIT_REACHED,
    @SerializedName("SUBSCRIPTION_REQUIRED") SUBSCRIPTION_REQUIRED,
    ;

    companion object {
        fun decode(json: String): TurnTerminalCode = FastClawNamedCodec.decodeNamed("TurnTerminalCode", json, TurnTerminalCode::class.java)
    }
}
