/*
 * Parses stream messages: a "ready" message yields a stream length cap, while a "quota" or "error"
 * message with a string code becomes a quota prompt.
 */
package com.belmevo.app.ui.remote

import org.json.JSONObject

object RemoteDictationStreamQuota {
    /** Reads the stream cap from a "ready" message. */
    fun takeCap(ready: JSONObject): Double? {
        if (ready.optString("type") != "ready") return null
        return takeCap(number(ready.opt("maxSeconds")) ?: return null)
    }

    fun takeCap(maxSeconds: Double): Double? {
        // NaN, infinite, zero or negative caps give null, and larger caps clamp to 300, so 600
        // becomes 300 and 45 stays 45.
        if (!maxSeconds.isFinite() || maxSeconds <= 0) return null
        return minOf(maxSeconds, 300.0)
    }

    fun prompt(json: JSONObject): RemoteDictationQuotaPrompt? {
        if (json.optString("type") != "quota" && json.optString("type") != "error") return null
        val code = json.opt("code") as? String ?: return null
        return RemoteDictationQuotaPrompt.from(code, json.opt("upgrade") as? Boolean)
    }

    internal fun number(value: Any?): Double? = (value as? Number)?.toDouble()
}
