/*
 * Checks org.json values against a subset of JSON Schema keywords and turns schema fields into
 * selectable label-value options. validate walks the schema recursively and stops at the first
 * failure, returning a message or null when the content passes. The const, enum, uniqueItems and
 * oneOf checks all compare values with equal.
 */
package com.belmevo.app.ui.kimi

import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

object KimiSchema {
    fun equal(a: Any?, b: Any?): Boolean {
        // Numbers compare by their double value, so 1 and 1.0 count as equal.
        if (a is Number && b is Number) return a.toDouble() == b.toDouble()
        if (a is JSONArray && b is JSONArray) {
            if (a.length() != b.length()) return false
            for (index in 0 until a.length()) {
                if (!equal(a.opt(index), b.opt(index))) return false
            }
            return true
        }
        if (a is JSONObject && b is JSONObject) {
            // Key order is ignored, but both objects must have exactly the same keys before their
            // values are compared recursively.
            val keys = a.keys().asSequence().toSet()
            if (keys != b.keys().asSequence().toSet()) return false
            return keys.all { equal(a.opt(it), b.opt(it)) }
        }
        return a == b
    }

    /**
     * Checks run in a fixed order: array fields recurse into their items schema, then oneOf, then
     * enum, then boolean. The first of these that applies decides the result.
     */
    fun choices(field: JSONObject): List<Pair<String, Any>> {
        if (field.optString("type") == "array") {
            return field.optJSONObject("items")?.let(::choices).orEmpty()
        }
        // Only oneOf entries with a const are kept, labelled by their title or the const text. A
        // oneOf with no const entries returns an empty list and never falls through to enum.
        field.optJSONArray("oneOf")?.let { options ->
            return options.objects().filter { it.has("const") }.map { option ->
                option.optString("title", option.get("const").toString()) to option.get("const")
            }
        }
        field.optJSONArray("enum")?.let { options ->
            return (0 until options.length()).map { options.get(it).toString() to options.get(it) }
        }
        if (field.optString("type") == "boolean") {
            return listOf("Yes" to true, "No" to false)
        }
        return emptyList()
    }

    fun validate(schema: JSONObject, content: JSONObject): String? {
        return validateValue(schema, content, "")
    }

    /**
     * The path holds only the nearest property key, so an error in a nested object is prefixed by
     * its innermost key alone.
     */
    private fun validateValue(schema: JSONObject, value: Any?, path: String): String? {
        fun invalid(message: String): String = if (path.isBlank()) message else "$path: $message"

        // const, enum and oneOf run before the type checks, and any of them failing gives the same
        // message.
        if (schema.has("const") && !equal(schema.get("const"), value)) return invalid("Invalid option")
        schema.optJSONArray("enum")?.let { values ->
            if ((0 until values.length()).none { equal(values.get(it), value) }) return invalid("Invalid option")
        }
        // Exactly one option must match. With options {minimum: 0} and {maximum: 10}, the value 5
        // matches both, so the count is 2 and the value is rejected.
        schema.optJSONArray("oneOf")?.let { options ->
            if (options.objects().count { validateValue(it, value, path) == null } != 1) return invalid("Invalid option")
        }

        // A missing or unrecognised type skips every type check, so the value passes.
        when (schema.optString("type")) {
            "object" -> {
                if (value !is JSONObject) return invalid("Expected object")
                val required = schema.optJSONArray("required") ?: JSONArray()
                for (index in 0 until required.length()) {
                    if (!value.has(required.getString(index))) return invalid("Required: ${required.getString(index)}")
                }
                val properties = schema.optJSONObject("properties") ?: JSONObject()
                for (key in value.keys()) {
                    // Keys not listed in properties are skipped unless additionalProperties is
                    // exactly false.
                    val propertySchema = properties.optJSONObject(key) ?: if (schema.opt("additionalProperties") == false) {
                        return invalid("Unknown field: $key")
                    } else continue
                    validateValue(propertySchema, value.get(key), key)?.let { return it }
                }
            }
            "array" -> {
                if (value !is JSONArray) return invalid("Expected array")
                // Missing bounds default to 0 and Int.MAX_VALUE, so they never reject.
                if (value.length() < schema.optInt("minItems", 0) || value.length() > schema.optInt("maxItems", Int.MAX_VALUE)) {
                    return invalid("Invalid selection count")
                }
                schema.optJSONObject("items")?.let { itemSchema ->
                    for (index in 0 until value.length()) {
                        validateValue(itemSchema, value.get(index), path)?.let { return it }
                    }
                }
                if (schema.optBoolean("uniqueItems")) {
                    for (index in 0 until value.length()) {
                        for (other in index + 1 until value.length()) {
                            // Items are compared pairwise with equal, so [1, 1.0] counts as a
                            // duplicate.
                            if (equal(value.get(index), value.get(other))) return invalid("Duplicate selection")
                        }
                    }
                }
            }
            "string" -> {
                if (value !is String) return invalid("Expected text")
                // Length is counted in code points, so a character outside the Basic Multilingual
                // Plane counts once, not as two UTF-16 units.
                val length = value.codePointCount(0, value.length)
                if (length < schema.optInt("minLength", 0) || length > schema.optInt("maxLength", Int.MAX_VALUE)) {
                    return invalid("Invalid length")
                }
                if (schema.has("pattern")) {
                    // The pattern may match anywhere in the text, and a pattern that fails to
                    // compile counts as a format failure instead of throwing.
                    val ok = runCatching {
                        Regex(schema.getString("pattern")).containsMatchIn(value)
                    }.getOrDefault(false)
                    if (!ok) return invalid("Invalid format")
                }
            }
            "number", "integer" -> {
                // NaN and infinite values are rejected here as not numbers.
                val number = (value as? Number)?.toDouble()?.takeIf { it.isFinite() }
                    ?: return invalid("Expected number")
                // For integer, 3.0 passes because floor(3.0) equals 3.0, while 3.5 fails.
                if (schema.optString("type") == "integer" && number != floor(number)) return invalid("Expected integer")
                if (number < schema.optDouble("minimum", Double.NEGATIVE_INFINITY) ||
                    number > schema.optDouble("maximum", Double.POSITIVE_INFINITY)
                ) {
                    return invalid("Out of range")
                }
            }
            "boolean" -> {
                if (value !is Boolean) return invalid("Expected yes or no")
            }
            "null" -> {
                // JSON null arrives as the JSONObject.NULL sentinel, not as Kotlin null.
                if (value != JSONObject.NULL) return invalid("Expected null")
            }
        }
        // Null means the value satisfied every keyword checked above.
        return null
    }
}
