/*
 * Converts the connected-apps server response from JSON into model objects, and writes a reduced
 * snapshot back to JSON for storage. Decoding reads the catalog, the optional categories and the
 * connections, merges the categories through ConnectedAppsPolicy, and wraps the result with
 * optional top-level fields. Encoding writes the catalog, the merged categories and the historical
 * connections in the shape decode reads. A missing required field or a wrong type makes decode
 * throw.
 */
package com.belmevo.app.ui.connectedapps

import org.json.JSONArray
import org.json.JSONObject

internal object ConnectedAppsCodec {
    /**
     * Throws JSONException if raw is not a JSON object.
     */
    fun decode(raw: String): ConnectedAppsResponse = decode(JSONObject(raw))

    /**
     * Required fields use getString and throw JSONException when absent. Optional strings go
     * through text, so a non-string value fails instead of being coerced.
     */
    fun decode(json: JSONObject): ConnectedAppsResponse {
        val catalog = json.getJSONArray("catalog").objects().map { item ->
            ConnectedAppDefinition(
                id = item.getString("id"),
                name = item.getString("name"),
                category = item.getString("category"),
                description = item.getString("description"),
                descriptionZh = item.getString("descriptionZh"),
                url = item.getString("url"),
                source = item.getString("source"),
                color = item.getString("color"),
                auth = item.getString("auth"),
                redirect = item.text("redirect"),
                featured = item.optBoolean("featured"),
                tokenHint = item.text("tokenHint"),
                tokenHintZh = item.text("tokenHintZh")
            )
        }
        // A response without categories yields an empty declared list, which is still handed to
        // the policy along with the catalog.
        val declared = json.optJSONArray("categories")?.objects()?.map { item ->
            ConnectedAppCategory(
                id = item.getString("id"),
                name = item.getString("name"),
                nameZh = item.getString("nameZh"),
                overflow = item.optBoolean("overflow")
            )
        } ?: emptyList()
        val connections = json.getJSONArray("connections").objects().map { item ->
            val toolCount = item.getInt("toolCount")
            // A negative toolCount fails the whole decode with IllegalArgumentException.
            require(toolCount >= 0)
            // checkedAt accepts any JSON number and truncates it to Long, so 1.7 becomes 1 and a
            // string becomes null. A blank or missing descriptorDigest becomes null, and stale
            // defaults to false.
            ConnectedAppConnection(
                id = item.getString("id"),
                appId = item.getString("appId"),
                name = item.getString("name"),
                label = item.getString("label"),
                url = item.getString("url"),
                auth = item.getString("auth"),
                state = item.getString("state"),
                toolCount = toolCount,
                checkedAt = (item.opt("checkedAt") as? Number)?.toLong(),
                error = item.text("error"),
                tools = item.getJSONArray("tools").objects().map { tool ->
                    ConnectedAppTool(
                        name = tool.getString("name"),
                        description = tool.getString("description"),
                        readOnly = tool.getBoolean("readOnly"),
                        descriptorDigest = tool.optString("descriptorDigest")
                            .takeIf(String::isNotBlank)
                    )
                },
                stale = item.optBoolean("stale", false)
            )
        }
        // The top-level id, authorizationUrl and redirectKind stay null when absent or JSON null.
        return ConnectedAppsResponse(
            snapshot = ConnectedAppsSnapshot(
                catalog = catalog,
                categories = ConnectedAppsPolicy.categories(declared, catalog),
                connections = connections
            ),
            id = json.text("id"),
            authorizationUrl = json.text("authorizationUrl"),
            redirectKind = json.text("redirectKind")
        )
    }

    /**
     * org.json's put removes the key when given null, so a null redirect, tokenHint, checkedAt or
     * filtered error is omitted, and decode reads it back as null. The error regex must match the
     * whole string, so "apps_timeout" is kept while "HTTP 500" is dropped. toolCount is kept while
     * tools is emptied, so a reloaded connection can report more tools than it lists.
     */
    fun encodeSnapshot(snapshot: ConnectedAppsSnapshot): JSONObject = JSONObject().apply {
        put("catalog", JSONArray(snapshot.catalog.map { app ->
            JSONObject()
                .put("id", app.id)
                .put("name", app.name)
                .put("category", app.category)
                .put("description", app.description)
                .put("descriptionZh", app.descriptionZh)
                .put("url", app.url)
                .put("source", app.source)
                .put("color", app.color)
                .put("auth", app.auth)
                .put("redirect", app.redirect)
                .put("featured", app.featured)
                .put("tokenHint", app.tokenHint)
                .put("tokenHintZh", app.tokenHintZh)
        }))
        // These are the categories already merged by the policy, so a later decode passes them
        // back in as declared categories.
        put("categories", JSONArray(snapshot.categories.map { category ->
            JSONObject()
                .put("id", category.id)
                .put("name", category.name)
                .put("nameZh", category.nameZh)
                .put("overflow", category.overflow)
        }))
        // Stored connections drop their url and tools, keep only app error codes and are marked stale.
        put("connections", JSONArray(snapshot.historical().connections.map { item ->
            JSONObject()
                .put("id", item.id)
                .put("appId", item.appId)
                .put("name", item.name)
                .put("label", item.label)
                .put("url", "")
                .put("auth", item.auth)
                .put("state", item.state)
                .put("toolCount", item.toolCount)
                .put("checkedAt", item.checkedAt)
                .put("error", item.error?.takeIf { it.matches(Regex("apps_[a-z_]+")) })
                .put("tools", JSONArray())
                .put("stale", true)
        }))
    }

    /**
     * getJSONObject throws if any element is not an object, so one malformed entry fails the whole
     * decode.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        List(length()) { getJSONObject(it) }

    /**
     * Treats an absent key and JSON null alike as null, and rejects numbers, booleans or objects
     * with the apps_invalid_response error.
     */
    private fun JSONObject.text(name: String): String? = opt(name)
        .takeIf { it != null && it != JSONObject.NULL }
        ?.let { it as? String ?: error("apps_invalid_response") }
}
