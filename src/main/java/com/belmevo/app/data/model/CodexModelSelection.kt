/*
 * Holds a model name with an optional effort and service tier. json() writes a missing value as
 * JSON null, because put with a Kotlin null would drop the key instead.
 */
package com.belmevo.app.data.model

import org.json.JSONObject

data class CodexModelSelection(
    val model: String,
    val effort: String?,
    val serviceTier: String?,
) {
    fun json(): JSONObject = JSONObject()
        .put("model", model)
        .put("effort", effort ?: JSONObject.NULL)
        .put("serviceTier", serviceTier ?: JSONObject.NULL)
}
