package com.belmevo.app.ui.settings

import org.json.JSONObject

/**
 * The server's answer to a verdict: whether the device was removed, and the stop
 * result if one was reported.
 */
data class SecurityVerdictResult(
    val removed: Boolean,
    val stop: StopAllResult?,
) {
    companion object {
        /**
         * A missing "removed" reads as false, so the screen reports failure, not a removal.
         */
        fun parse(j: JSONObject) = SecurityVerdictResult(
            removed = j.optBoolean("removed", false),
            stop = j.optJSONObject("stopped")?.let {
                StopAllResult(
                    it.optBoolean("complete", false),
                    StopAllResult.confirmations(it),
                )
            },
        )
    }
}
