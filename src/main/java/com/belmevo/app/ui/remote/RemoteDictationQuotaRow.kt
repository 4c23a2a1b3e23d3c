/*
 * Turns a quota JSON object into a row (Unlimited, Free with whole minutes, or null), and mistyped
 * fields become null through the safe casts.
 */
package com.belmevo.app.ui.remote

import kotlin.math.floor
import org.json.JSONObject

sealed interface RemoteDictationQuotaRow {
    data object Unlimited : RemoteDictationQuotaRow
    data class Free(val minutesLeft: Int) : RemoteDictationQuotaRow

    companion object {
        /**
         * Rounds down and treats NaN, infinite or non-positive seconds as 0, so 119.9 seconds
         * gives 1 minute.
         */
        fun minutes(remainingSeconds: Double): Int =
            if (!remainingSeconds.isFinite() || remainingSeconds <= 0) {
                0
            } else {
                floor(remainingSeconds / 60.0).toInt()
            }

        fun from(
            plan: String?,
            unlimited: Boolean?,
            remainingSeconds: Double?,
        ): RemoteDictationQuotaRow? =
            when {
                // The unlimited flag outranks plan, so a free plan with unlimited=true is
                // Unlimited, and a free plan without seconds gives null.
                unlimited == true || plan == "pro" -> Unlimited
                plan == "free" && remainingSeconds != null -> Free(minutes(remainingSeconds))
                else -> null
            }

        fun decode(json: JSONObject): RemoteDictationQuotaRow? =
            from(
                plan = json.opt("plan") as? String,
                unlimited = json.opt("unlimited") as? Boolean,
                remainingSeconds = RemoteDictationStreamQuota.number(json.opt("remainingSeconds")),
            )
    }
}
