/*
 * Parses a structured error from JSON and turns Quanemex billing errors into English or Chinese
 * user-facing text, falling back to caller text for everything else.
 */
package com.belmevo.app.data.model

import org.json.JSONObject

data class ComputerErrorInfo(
    val source: String,
    val code: String,
    val retryable: Boolean,
    val resetAt: String?,
    val execution: String,
) {
    /**
     * True only for a quanemex_billing error whose code is subscription_required.
     */
    val offersBilling: Boolean get() = source == "quanemex_billing" && code == "subscription_required"

    /**
     * Only quanemex_billing errors get their own text; other sources and unknown codes return
     * fallback unchanged.
     */
    fun displayText(fallback: String, zh: Boolean): String {
        if (source != "quanemex_billing") return fallback
        return when (code) {
            "rate_limited", "quota_exceeded" -> buildString {
                append(if (zh) "Quanemex 用量已达上限。" else "Quanemex usage limit reached.")
                // The reset time is appended as given, without parsing or formatting.
                resetAt?.let { append(if (zh) " 重置时间：" else " Resets: "); append(it) }
            }
            "subscription_required" -> if (zh) "请查看 Quanemex 订阅状态以继续。" else "Review your Quanemex subscription to continue."
            else -> fallback
        }
    }

    companion object {
        /**
         * Returns null when json is null or when source, code, retryable or execution is missing
         * or of the wrong type; only resetAt may be absent.
         */
        fun decode(json: JSONObject?): ComputerErrorInfo? {
            if (json == null) return null
            val source = json.opt("source") as? String ?: return null
            val code = json.opt("code") as? String ?: return null
            val retryable = json.opt("retryable") as? Boolean ?: return null
            val resetAt = json.opt("resetAt") as? String
            val execution = json.opt("execution") as? String ?: return null
            return ComputerErrorInfo(source, code, retryable, resetAt, execution)
        }
    }
}
