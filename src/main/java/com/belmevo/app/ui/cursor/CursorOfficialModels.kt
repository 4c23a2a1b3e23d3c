/*
 * Parses a JSON object's models array into catalog model entries.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.cursorOfficialModels(): List<CursorOfficialModel> {
    // A missing models array is parsed as an empty one.
    val rows = CursorModelCatalogPolicy.parseRows(optJSONArray("models") ?: JSONArray())
    return rows
}
