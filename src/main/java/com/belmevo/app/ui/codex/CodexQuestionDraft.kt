/*
 * Holds in-progress answers to questions, keyed by question key, and converts them to and from
 * JSON. Encode drops secret-keyed answers and stamps the current time, and decode restores
 * whatever remains.
 */
package com.belmevo.app.ui.codex

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class CodexQuestionDraft(
    val responseId: String = UUID.randomUUID().toString(),
    /** questionKey -> selected option labels. Secret keys are left out when encoded. */
    val selections: Map<String, List<String>> = emptyMap(),
    /** questionKey -> freeform text. Secret keys are left out when encoded. */
    val freeform: Map<String, String> = emptyMap(),
    val unconfirmed: Boolean = false,
) {
    /**
     * Secret keys are filtered from both maps, so decoding this object yields no entry for them.
     * The updatedAt value is written here but never read back by decode.
     */
    fun encode(secretKeys: Set<String>): JSONObject = JSONObject()
        .put("responseId", responseId)
        .put("unconfirmed", unconfirmed)
        .put("updatedAt", System.currentTimeMillis())
        .put("selections", JSONObject().also { obj ->
            selections.filterKeys { it !in secretKeys }.forEach { (k, v) ->
                obj.put(k, JSONArray(v))
            }
        })
        .put("freeform", JSONObject(freeform.filterKeys { it !in secretKeys }))

    companion object {
        // A missing responseId makes getString throw. Absent selections or freeform objects decode
        // as empty maps, and an absent unconfirmed flag decodes as false.
        fun decode(raw: JSONObject): CodexQuestionDraft {
            val sel = raw.optJSONObject("selections") ?: JSONObject()
            val free = raw.optJSONObject("freeform") ?: JSONObject()
            return CodexQuestionDraft(
                responseId = raw.getString("responseId"),
                selections = sel.keys().asSequence().associateWith { key ->
                    val arr = sel.getJSONArray(key)
                    (0 until arr.length()).map { arr.getString(it) }
                },
                freeform = free.keys().asSequence().associateWith { free.getString(it) },
                unconfirmed = raw.optBoolean("unconfirmed"),
            )
        }
    }
}
