/*
 * Builds an approval request from a JSON object or raw text, and returns null unless kind is
 * "approval" and both id and kernelEpoch are non-blank.
 */
package com.belmevo.app.ui.computer

import org.json.JSONObject

data class ComputerPendingApproval(
    val interactionId: String,
    val kernelEpoch: String,
    val toolName: String,
    val reason: String
) {
    companion object {
        /**
         * Returns an empty string for a missing, null or non-string value, so the blank checks
         * reject all three.
         */
        private fun text(json: JSONObject, key: String): String =
            if (json.isNull(key)) "" else json.opt(key) as? String ?: ""

        fun parse(json: JSONObject?): ComputerPendingApproval? {
            if (json == null || text(json, "kind") != "approval") return null
            return ComputerPendingApproval(
                interactionId = text(json, "id").ifBlank { return null },
                kernelEpoch = text(json, "kernelEpoch").ifBlank { return null },
                toolName = text(json, "toolName"),
                reason = text(json, "reason")
            )
        }

        /**
         * Malformed JSON text returns null instead of throwing.
         */
        fun parse(text: String?): ComputerPendingApproval? = text?.let { raw ->
            runCatching { parse(JSONObject(raw)) }.getOrNull()
        }
    }
}
