package com.belmevo.app.data.model

import org.json.JSONObject

/**
 * Current Codex session settings: the model selection, a revision token and
 * whether the settings may be written.
 */
data class CodexSessionSettings(
    val selection: CodexModelSelection,
    val revision: String,
    val writable: Boolean,
) {
    companion object {
        // Returns null unless both "model" and "revision" are present and
        // non-blank.
        fun parse(value: JSONObject?): CodexSessionSettings? {
            if (value == null) return null
            val model = value.optString("model")
            if (model.isBlank()) return null
            val revision = value.optString("revision")
            if (revision.isBlank()) return null
            return CodexSessionSettings(
                selection = CodexModelSelection(
                    model = value.getString("model"),
                    effort = parseField(value, "effort"),
                    serviceTier = parseField(value, "serviceTier"),
                ),
                revision = value.getString("revision"),
                writable = value.optBoolean("writable"),
            )
        }

        // Absent, null or blank values yield null.
        private fun parseField(obj: JSONObject, key: String): String? {
            // This check must come first because optString turns JSON null into the text "null".
            if (obj.isNull(key)) return null
            // Whitespace-only values become null, like absent ones.
            val value = obj.optString(key)!!.takeIf { it.isNotBlank() }
            return value
        }
    }
}
