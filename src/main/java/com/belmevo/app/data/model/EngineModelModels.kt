/*
 * Turns a JSON object into EngineModelInfo. The "current" object becomes an EngineModelCurrent,
 * and each usable entry of the "available" array becomes an EngineModelOption carrying its own
 * optional list of EngineServiceTier. Every string read goes through optTrimmedString, so absent
 * keys, JSON null and empty strings all become null. Malformed entries are skipped instead of
 * failing, and missing display names fall back to the identifier.
 */
package com.belmevo.app.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads a key as a nullable string, and an empty result maps to null. Non-string values come back
 * in their string form.
 */
private fun JSONObject.optTrimmedString(key: String): String? {
    // Checked first so that an absent key or an explicit JSON null gives null rather than the text
    // "null".
    if (isNull(key)) return null
    val value = optString(key)
    return value.takeIf { it.isNotEmpty() }
}

/**
 * Every section of root is optional, so an empty object yields all-null current values and an
 * empty available list.
 */
fun parseEngineModelInfo(root: JSONObject): EngineModelInfo {
    // A missing or non-object "current" is replaced by an empty object, which leaves all three
    // current fields null.
    val current = root.optJSONObject("current") ?: JSONObject()
    // With no "available" array, orEmpty gives an empty list rather than null.
    val available =
            root.optJSONArray("available")
                    ?.let { array ->
                        buildList {
                            for (index in 0 until array.length()) {
                                val option = array.optJSONObject(index) ?: continue
                                // Entries that are not objects, or that lack a non-empty model,
                                // are dropped, because model is required and feeds the label
                                // fallback.
                                val model = option.optTrimmedString("model") ?: continue
                                // Stays nullable: with no "serviceTiers" array the result is null,
                                // while an array whose entries are all skipped gives an empty
                                // list.
                                val serviceTiersArray = option.optJSONArray("serviceTiers")
                                // For example, {"model":"m1"} yields label "m1" with effort, desc
                                // and serviceTiers null.
                                add(
                                        EngineModelOption(
                                                model = model,
                                                effort = option.optTrimmedString("effort"),
                                                label = option.optTrimmedString("label") ?: model,
                                                desc = option.optTrimmedString("desc"),
                                                serviceTiers =
                                                        serviceTiersArray?.let { tiersArray ->
                                                            buildList {
                                                                for (tierIndex in
                                                                        0 until tiersArray.length()) {
                                                                    // Non-object tier entries are skipped, as options
                                                                    // are.
                                                                    val tier =
                                                                            tiersArray
                                                                                    .optJSONObject(
                                                                                            tierIndex
                                                                                    )
                                                                                    ?: continue
                                                                    // A tier without a non-empty id is dropped, and its
                                                                    // name falls back to that id.
                                                                    val id =
                                                                            tier.optTrimmedString(
                                                                                    "id"
                                                                            )
                                                                                    ?: continue
                                                                    add(
                                                                            EngineServiceTier(
                                                                                    id = id,
                                                                                    name =
                                                                                            tier.optTrimmedString(
                                                                                                    "name"
                                                                                            )
                                                                                                    ?: id,
                                                                                    desc =
                                                                                            tier.optTrimmedString(
                                                                                                    "desc"
                                                                                            )
                                                                            )
                                                                    )
                                                                }
                                                            }
                                                        }
                                        )
                                )
                            }
                        }
                    }
                    .orEmpty()

    // Current values are not checked against the available options.
    return EngineModelInfo(
            current =
                    EngineModelCurrent(
                            model = current.optTrimmedString("model"),
                            effort = current.optTrimmedString("effort"),
                            serviceTier = current.optTrimmedString("serviceTier")
                    ),
            available = available
    )
}
