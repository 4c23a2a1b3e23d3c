package com.belmevo.app.ring

import java.util.UUID
import org.json.JSONObject

/**
 * A ring recording transcribed for one conversation and placed into that conversation's composer.
 * Phases: transcribing, then ready or failed; a placement moves ready to placing and then placed,
 * and a placement that is taken back returns to ready.
 */
data class RingVoiceDraft(
    val target: RingConversation,
    val phase: String = "transcribing",
    val transcript: String = "",
    val error: String? = null,
    /** The composer text the placement started from, then the text the composer held after it. */
    val composed: String? = null,
    val placement: Placement? = null,
) {
    /** One attempt to put the transcript into the composer. */
    data class Placement(val token: String)

    /** The text that goes into the composer. */
    val text: String get() = transcript

    /** Starts a placement over [base]; null when no transcript is ready to place. */
    fun preparePlacement(base: String): RingVoiceDraft? =
        if (phase !in setOf("ready", "placing") || text.isBlank()) null
        else copy(phase = "placing", composed = base, placement = Placement(UUID.randomUUID().toString()))

    /**
     * Settles [placement] with the composer's text [result]: placed when the composer took the
     * transcript, ready again when it did not. Null when [placement] is no longer this draft's.
     */
    fun finishPlacement(placement: Placement, result: String, applied: Boolean): RingVoiceDraft? {
        if (phase != "placing" || this.placement != placement) return null
        return if (applied) copy(phase = "placed", composed = result, placement = null)
        else copy(phase = "ready", composed = null, placement = null)
    }

    fun json(): JSONObject = JSONObject()
        .put("target", target.json())
        .put("phase", phase)
        .put("transcript", transcript)
        .put("error", error ?: JSONObject.NULL)
        .put("composed", composed ?: JSONObject.NULL)
        .put("placement", placement?.token ?: JSONObject.NULL)

    companion object {
        fun decode(json: JSONObject) = RingVoiceDraft(
            target = RingConversation.decode(json.getJSONObject("target")),
            phase = json.getString("phase"),
            transcript = json.optString("transcript"),
            error = json.optString("error").takeUnless { json.isNull("error") },
            composed = json.optString("composed").takeUnless { json.isNull("composed") },
            placement = json.optString("placement").takeUnless { json.isNull("placement") }?.let(::Placement),
        )
    }
}
