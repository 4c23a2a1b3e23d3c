/*
 * Strict JSON decoding helpers for remote wire messages: parse turns a raw string into exactly one
 * top-level object, and the typed accessors pull required or optional fields out of it. Rejections
 * throw RemoteWireException through invalid or bounded, each with a fixed code. canonical rebuilds
 * a tree with sorted keys, so trees with the same content but different key order come out alike.
 */
package com.belmevo.app.ui.remote

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader

object RemoteWireJson {
    /**
     * One adapter is kept and reused by every parse call to read a whole JSON value as a tree.
     */
    private val adapter: TypeAdapter<JsonElement> = Gson().getAdapter(JsonElement::class.java)

    fun parse(raw: String): JsonObject =
        try {
            JsonReader(StringReader(raw)).use { reader ->
                reader.isLenient = false
                val element =
                    adapter.read(reader)
                // Peeking for END_DOCUMENT rejects trailing data, so {"a":1}{"b":2} fails, and a
                // top-level array or string fails the object check.
                requireWire(
                    reader.peek() == JsonToken.END_DOCUMENT &&
                        element.isJsonObject,
                )
                element.asJsonObject
            }
        } catch (error: RemoteWireException) {
            throw error
        } catch (_: Exception) {
            invalid()
        }

    fun string(value: JsonElement): String {
        requireWire(
            value.isJsonPrimitive &&
                value.asJsonPrimitive.isString,
        )
        return value.asString
    }

    fun integer(value: JsonElement): Long {
        requireWire(
            value.isJsonPrimitive &&
                value.asJsonPrimitive.isNumber,
        )
        return try {
            // longValueExact accepts 7 or 7.0 but throws for 7.5 or for values past Long range
            // such as 9223372036854775808, and both of those become invalid.
            value.asBigDecimal.longValueExact()
        } catch (_: ArithmeticException) {
            invalid()
        }
    }

    fun text(source: JsonObject, key: String) =
        string(source.get(key) ?: invalid())

    /**
     * An absent key and an explicit JSON null both give null, as in optionalNumber and
     * optionalBoolean; a present value of the wrong type still throws.
     */
    fun optionalText(source: JsonObject, key: String) =
        source.get(key)
            ?.takeUnless(JsonElement::isJsonNull)
            ?.let(::string)

    fun number(source: JsonObject, key: String) =
        integer(source.get(key) ?: invalid())

    fun optionalNumber(source: JsonObject, key: String) =
        source.get(key)
            ?.takeUnless(JsonElement::isJsonNull)
            ?.let(::integer)

    fun decimal(source: JsonObject, key: String): Double {
        val value = source.get(key) ?: invalid()
        requireWire(
            value.isJsonPrimitive &&
                value.asJsonPrimitive.isNumber,
        )
        // asDouble can overflow to Infinity for a literal like 1e400, which the finite check
        // rejects.
        val number = value.asDouble
        requireWire(number.isFinite())
        return number
    }

    fun boolean(source: JsonObject, key: String): Boolean {
        val value = source.get(key) ?: invalid()
        requireWire(
            value.isJsonPrimitive &&
                value.asJsonPrimitive.isBoolean,
        )
        return value.asBoolean
    }

    /**
     * After the null check, boolean re-reads the same key from source, so its type check still
     * applies.
     */
    fun optionalBoolean(source: JsonObject, key: String) =
        source.get(key)
            ?.takeUnless(JsonElement::isJsonNull)
            ?.let { boolean(source, key) }

    fun obj(source: JsonObject, key: String): JsonObject {
        val value = source.get(key)
        return value?.takeIf { it.isJsonObject }?.asJsonObject ?: invalid()
    }

    fun array(source: JsonObject, key: String): JsonArray {
        val value = source.get(key)
        return value?.takeIf { it.isJsonArray }?.asJsonArray ?: invalid()
    }

    fun requireWire(valid: Boolean) {
        if (!valid) invalid()
    }

    fun invalid(): Nothing =
        throw RemoteWireException("invalid_wire_value")

    /**
     * Counts UTF-8 bytes, not chars: "é" is 1 char but 2 bytes.
     */
    fun bytes(value: String): Int =
        value.toByteArray(Charsets.UTF_8).size

    /**
     * Size checks throw wire_message_too_large instead of the generic invalid code.
     */
    fun bounded(valid: Boolean) {
        if (!valid) throw RemoteWireException("wire_message_too_large")
    }

    // Rebuilds objects with their keys sorted, recursing into nested objects and arrays.
    fun canonical(value: JsonElement): JsonElement {
        if (value.isJsonObject) {
            val result = JsonObject()
            value.asJsonObject.keySet().sorted().forEach { key ->
                result.add(key, canonical(value.asJsonObject.get(key)))
            }
            return result
        }
        if (value.isJsonArray) {
            val result = JsonArray()
            value.asJsonArray.forEach { element ->
                result.add(canonical(element))
            }
            return result
        }
        // Primitives and JsonNull come back as the same instances, so the result can share them
        // with the input.
        return value
    }
}
