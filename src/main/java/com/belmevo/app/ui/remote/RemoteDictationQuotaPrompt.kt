/*
 * Maps server quota codes to refusal prompts, each with its dismiss delay and upgrade flag.
 */
package com.belmevo.app.ui.remote

enum class RemoteDictationQuotaPrompt {
    FreeUsedUp,
    DailyLimit,
    UsedUp;

    val offersUpgrade: Boolean
        get() = this == FreeUsedUp

    val autoDismissMillis: Long
        get() = if (this == FreeUsedUp) 8_000L else 5_000L

    companion object {
        /**
         * Unknown codes give null, and for the exhausted code only upgrade=false gives UsedUp,
         * while null or true give FreeUsedUp.
         */
        fun from(code: String, upgrade: Boolean? = null): RemoteDictationQuotaPrompt? =
            when (code) {
                "dictation_quota_exhausted" ->
                    if (upgrade == false) UsedUp else FreeUsedUp
                "dictation_daily_limit" -> DailyLimit
                "stt_usage_limit_reached" -> UsedUp
                else -> null
            }
    }
}
