/*
 * Gson adapter that converts ToolExecutionTargetClaims to and from JSON. Writing drops the
 * wrapper, so only the inner record's fields appear. Reading checks the object's field set and
 * "kind" to choose Cloud or Device, then lets the context fill that record.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

internal object ToolExecutionTargetClaimsAdapter : JsonDeserializer<ToolExecutionTargetClaims>, JsonSerializer<ToolExecutionTargetClaims> {
    /**
     * The output carries no variant tag of its own, so "kind" comes from the record's kind field;
     * deserialize relies on it to read the JSON back.
     */
    override fun serialize(src: ToolExecutionTargetClaims, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return when (src) {
            is ToolExecutionTargetClaims.Cloud -> context.serialize(src.value)
            is ToolExecutionTargetClaims.Device -> context.serialize(src.value)
        }
    }

    // Picks the variant whose required fields are all present and whose "kind" matches.
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ToolExecutionTargetClaims {
        // Arrays, primitives and JSON null are rejected here before any field check.
        val jsonObject = json.takeIf(JsonElement::isJsonObject)?.asJsonObject
            ?: error("ToolExecutionTargetClaims must be an object")
        // Cloud is tried first; a "kind" of "device" fails the last test even if serviceId is
        // present.
        if (jsonObject.has("kind") && jsonObject.has("executorPrincipal") && jsonObject.has("serviceId") && jsonObject.has("serviceIdentityGeneration") && jsonObject.has("accountOwnerUserId") && jsonObject.has("accountOwnershipRevision") && jsonObject.has("targetBindingGeneration") && jsonObject.has("targetRevocationGeneration") && jsonObject.has("channelBindingHash") && jsonObject.get("kind")?.asString == "cloud") {
            return ToolExecutionTargetClaims.Cloud(context.deserialize(json, ToolExecutionTargetClaimsCloud::class.java))
        }
        // Example: an object with deviceId and executorDeviceKeyId but no serviceId fails the
        // Cloud test, and matches here when kind is "device".
        if (jsonObject.has("kind") && jsonObject.has("executorPrincipal") && jsonObject.has("deviceId") && jsonObject.has("executorDeviceKeyId") && jsonObject.has("executorDeviceKeyGeneration") && jsonObject.has("accountOwnerUserId") && jsonObject.has("accountOwnershipRevision") && jsonObject.has("targetBindingGeneration") && jsonObject.has("targetRevocationGeneration") && jsonObject.has("channelBindingHash") && jsonObject.get("kind")?.asString == "device") {
            return ToolExecutionTargetClaims.Device(context.deserialize(json, ToolExecutionTargetClaimsDevice::class.java))
        }
        // Reached when a required field is missing or "kind" is neither "cloud" nor "device".
        throw IllegalStateException("No ToolExecutionTargetClaims branch matched")
    }
}
