/*
 * Checks JSON values against a subset of JSON Schema and lists the options a field offers.
 * validate walks the schema recursively through validateValue. It stops at the first problem and
 * returns a short message prefixed by the field key, or null when the value fits. Validation
 * compares values with equal, which compares numbers by value and JSON containers by structure.
 */
package com.belmevo.app.ui.dsh

import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

object DshSchema {
    /**
     * Numbers compare as doubles, so 1 and 1.0 are equal. Arrays must match element by element in
     * order, and objects need the same key set with equal values; anything else falls back to ==.
     */
    fun equal(a: Any?, b: Any?): Boolean = when {
        a is Number && b is Number -> a.toDouble() == b.toDouble()
        a is JSONArray && b is JSONArray ->
            a.length() == b.length() && (0 until a.length()).all { equal(a.opt(it), b.opt(it)) }
        a is JSONObject && b is JSONObject ->
            a.keys().asSequence().toSet() == b.keys().asSequence().toSet() &&
                a.keys().asSequence().all { equal(a.opt(it), b.opt(it)) }
        else -> a == b
    }

    /**
     * oneOf wins over enum when both exist. A oneOf option without const is skipped, and its label
     * is its title or else the const as text.
     */
    fun choices(field: JSONObject): List<Pair<String, Any>> {
        if (field.optString("type") == "array") {
            // An array field offers the choices of its item schema, or none if items is missing.
            return field.optJSONObject("items")?.let(::choices).orEmpty()
        }
        field.optJSONArray("oneOf")?.let { options ->
            return objects(options)
                .filter { it.has("const") }
                .map { option -> option.optString("title", option.get("const").toString()) to option.get("const") }
        }
        field.optJSONArray("enum")?.let { options ->
            return (0 until options.length()).map { options.get(it).toString() to options.get(it) }
        }
        if (field.optString("type") == "boolean") return listOf("Yes" to true, "No" to false)
        return emptyList()
    }

    fun validate(schema: JSONObject, content: JSONObject): String? = validateValue(schema, content, "")

    private fun invalid(path: String, message: String) = if (path.isBlank()) message else "$path: $message"

    private fun validateValue(schema: JSONObject, value: Any, path: String): String? {
        // const, enum and oneOf are checked before type and apply whatever the type is; a missing
        // or unknown type then passes.
        if (schema.has("const") && !equal(schema.get("const"), value)) return invalid(path, "Invalid option")
        if (schema.optJSONArray("enum")?.let { options -> (0 until options.length()).none { equal(options.get(it), value) } } == true) {
            return invalid(path, "Invalid option")
        }
        // Exactly one option must accept the value, so a value matched by two overlapping options
        // fails just as one matched by none does.
        if (schema.optJSONArray("oneOf")?.let { options -> objects(options).count { validateValue(it, value, path) == null } != 1 } == true) {
            return invalid(path, "Invalid option")
        }
        return when (schema.optString("type")) {
            "null" -> if (value == JSONObject.NULL) null else invalid(path, "Expected null")
            "boolean" -> if (value is Boolean) null else invalid(path, "Expected yes or no")
            "number", "integer" -> {
                // NaN, infinities and non-numbers fail; 3.0 passes as an integer, while 3.5 fails
                // the floor test.
                val number = (value as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: return invalid(path, "Expected number")
                if (schema.optString("type") == "integer" && number != floor(number)) return invalid(path, "Expected integer")
                if (number < schema.optDouble("minimum", Double.NEGATIVE_INFINITY) ||
                    number > schema.optDouble("maximum", Double.POSITIVE_INFINITY)
                ) return invalid(path, "Out of range")
                null
            }
            "string" -> {
                val text = value as? String ?: return invalid(path, "Expected text")
                // Length counts code points, so a character outside the basic plane counts as one,
                // not two UTF-16 units.
                val length = text.codePointCount(0, text.length)
                if (length < schema.optInt("minLength", 0) || length > schema.optInt("maxLength", Int.MAX_VALUE)) {
                    return invalid(path, "Invalid length")
                }
                // The pattern may match anywhere in the text, and a pattern that fails to compile
                // rejects every value as Invalid format.
                if (schema.has("pattern") && runCatching { Regex(schema.getString("pattern")).containsMatchIn(text) }.getOrDefault(false).not()) {
                    return invalid(path, "Invalid format")
                }
                null
            }
            "array" -> {
                val items = value as? JSONArray ?: return invalid(path, "Expected array")
                if (items.length() < schema.optInt("minItems", 0) || items.length() > schema.optInt("maxItems", Int.MAX_VALUE)) {
                    return invalid(path, "Invalid selection count")
                }
                schema.optJSONObject("items")?.let { itemSchema ->
                    for (index in 0 until items.length()) {
                        // Items are checked with the array's own path, and the first failing
                        // item's message is returned.
                        validateValue(itemSchema, items.get(index), path)?.let { return it }
                    }
                }
                if (schema.optBoolean("uniqueItems")) {
                    for (left in 0 until items.length()) {
                        for (right in left + 1 until items.length()) {
                            // Duplicates are found pairwise with equal, so [1, 1.0] fails.
                            if (equal(items.get(left), items.get(right))) return invalid(path, "Duplicate selection")
                        }
                    }
                }
                null
            }
            "object" -> {
                val object_ = value as? JSONObject ?: return invalid(path, "Expected object")
                // Missing required keys are reported before any property is checked.
                val required = schema.optJSONArray("required") ?: JSONArray()
                for (index in 0 until required.length()) {
                    val key = required.getString(index)
                    if (!object_.has(key)) return invalid(path, "Required: $key")
                }
                val properties = schema.optJSONObject("properties") ?: JSONObject()
                val keys = object_.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val childSchema = properties.optJSONObject(key)
                    if (childSchema == null) {
                        // Only a literal false rejects unknown keys; otherwise they pass
                        // unchecked.
                        if (schema.opt("additionalProperties") == false) return invalid(path, "Unknown field: $key")
                    } else {
                        // A nested error is prefixed with this key alone rather than the full
                        // path, as in "age: Out of range".
                        validateValue(childSchema, object_.get(key), key)?.let { return it }
                    }
                }
                null
            }
            else -> null
        }
    }
}
