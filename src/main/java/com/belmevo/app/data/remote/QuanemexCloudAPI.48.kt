package com.belmevo.app.data.remote

import com.belmevo.app.ui.grok.GrokHistoryDecoder
import java.util.Locale
import javax.inject.Singleton
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI {

    /**
     * Both checks must hold. An http URL is rejected even for a listed host, and the host is
     * lowercased with Locale.ROOT so letter case never affects the match.
     */
    companion object {
        // Media URLs are trusted only over https and from a known host.
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && url.host.lowercase(Locale.ROOT) in TRUSTED_MEDIA_HOSTS
    }

    // Parses one watch event; null when the data isn't a JSON object. The event's own `seq`
    // wins over the given one when present.
    fun parseGrokWatchEvent(seq: Int, data: String): GrokEvent? {
        // Data that doesn't parse as a JSON object yields null rather than throwing, so callers
        // can skip that event.
        val o = runCatching { JSONObject(data) }.getOrNull() ?: return null
        // Without a payload every optional field is null, text is "" and paramsJson is "{}".
        val p = o.optJSONObject("payload")
        // Text falls back from content.text to text, message, error, then title. Blank values are
        // skipped, and it is "" when none is set.
        return GrokEvent(
            seq = if (o.has("seq")) o.optInt("seq") else seq,
            kind = o.optString("kind"),
            text = p?.optJSONObject("content")?.optString("text")?.takeIf { it.isNotBlank() }
                ?: p?.optString("text")?.takeIf { it.isNotBlank() }
                ?: p?.optString("message")?.takeIf { it.isNotBlank() }
                ?: p?.optString("error")?.takeIf { it.isNotBlank() }
                ?: p?.optString("title").orEmpty(),
            messageId = p?.optString("id")?.takeIf { it.isNotBlank() },
            toolCallId = p?.optString("toolCallId")?.takeIf { it.isNotBlank() },
            toolTextMode = p?.optString("toolTextMode")?.takeIf { it.isNotBlank() },
            requestId = p?.optString("requestId")?.takeIf { it.isNotBlank() },
            promptId = p?.optString("promptId")?.takeIf { it.isNotBlank() },
            title = p?.optString("title")?.takeIf { it.isNotBlank() },
            ok = if (p?.has("ok") == true) p.optBoolean("ok") else null,
            callId = p?.optString("callId")?.takeIf { it.isNotBlank() },
            tool = p?.optString("tool")?.takeIf { it.isNotBlank() },
            engine = p?.optString("engine")?.takeIf { it.isNotBlank() },
            paramsJson = p?.optJSONObject("params")?.toString() ?: "{}",
            phase = p?.optString("phase")?.takeIf { it.isNotBlank() },
            tuiPhase = p?.optString("tuiPhase")?.takeIf { it.isNotBlank() },
            active = if (p?.has("active") == true) p.optBoolean("active") else null,
            startedAt = p?.optString("startedAt")?.takeIf { it.isNotBlank() },
            label = p?.optString("label")?.takeIf { it.isNotBlank() },
            media = GrokHistoryDecoder.decodeLiveMedia(p),
            mediaTurnId = p?.optString("mediaTurnId")?.takeIf { it.isNotBlank() },
        )
    }

    // Returns a Grok session's events after `after`.
    suspend fun grokEvents(sessionId: String, after: Int): List<GrokEvent> {
        val json = get("/api/v1/grok/sessions/$sessionId/stream?after=$after")
        // A response without an events array gives an empty list.
        val arr = json.optJSONArray("events") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val p = o.optJSONObject("payload")
            // This mapping repeats parseGrokWatchEvent's field rules, so keep the two in step.
            // Here a missing seq reads as 0, since no fallback seq is given.
            GrokEvent(
                seq = o.optInt("seq"), kind = o.optString("kind"),
                text = p?.optJSONObject("content")?.optString("text")?.takeIf { it.isNotBlank() }
                    ?: p?.optString("text")?.takeIf { it.isNotBlank() }
                    ?: p?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: p?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: p?.optString("title").orEmpty(),
                messageId = p?.optString("id")?.takeIf { it.isNotBlank() },
                toolCallId = p?.optString("toolCallId")?.takeIf { it.isNotBlank() },
                toolTextMode = p?.optString("toolTextMode")?.takeIf { it.isNotBlank() },
                requestId = p?.optString("requestId")?.takeIf { it.isNotBlank() },
                promptId = p?.optString("promptId")?.takeIf { it.isNotBlank() },
                title = p?.optString("title")?.takeIf { it.isNotBlank() },
                ok = if (p?.has("ok") == true) p.optBoolean("ok") else null,
                callId = p?.optString("callId")?.takeIf { it.isNotBlank() },
                tool = p?.optString("tool")?.takeIf { it.isNotBlank() },
                engine = p?.optString("engine")?.takeIf { it.isNotBlank() },
                paramsJson = p?.optJSONObject("params")?.toString() ?: "{}",
                phase = p?.optString("phase")?.takeIf { it.isNotBlank() },
                tuiPhase = p?.optString("tuiPhase")?.takeIf { it.isNotBlank() },
                active = if (p?.has("active") == true) p.optBoolean("active") else null,
                startedAt = p?.optString("startedAt")?.takeIf { it.isNotBlank() },
                label = p?.optString("label")?.takeIf { it.isNotBlank() },
                media = GrokHistoryDecoder.decodeLiveMedia(p),
                mediaTurnId = p?.optString("mediaTurnId")?.takeIf { it.isNotBlank() },
            )
        }
    }

    // Answer an engine permission prompt (Allow/Deny), correlated by the event's promptId.
    // Returns the server's (ok, confirmed) flags.
    suspend fun answerGrokPermission(sessionId: String, promptId: String, allow: Boolean): Pair<Boolean, Boolean> {
        val json = post(
            "/api/v1/grok/sessions/$sessionId/permission",
            JSONObject().put("promptId", promptId).put("allow", allow),
        )
        // optBoolean reads a missing or non-boolean flag as false, so an incomplete reply counts
        // as not ok and not confirmed.
        return Pair(json.optBoolean("ok"), json.optBoolean("confirmed"))
    }

    // Mark the session as seen. Best-effort: failures are ignored.
    suspend fun markGrokSessionSeen(sessionId: String) {
        runCatching { post("/api/v1/grok/sessions/$sessionId/seen", JSONObject()) }
    }

}
