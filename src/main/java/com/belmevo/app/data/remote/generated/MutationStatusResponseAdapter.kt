/*
 * Converts MutationStatusResponse to and from Gson JSON. Reading picks a variant by which fields
 * are present and by the "state" string, then deserializes the whole object into that variant's
 * payload class. Writing emits only the payload, with no wrapper.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal object MutationStatusResponseAdapter :
    JsonDeserializer<MutationStatusResponse>,
    JsonSerializer<MutationStatusResponse> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): MutationStatusResponse {
        // An array or primitive fails here, before any field is checked.
        val jsonObj = if (json.isJsonObject) json.asJsonObject else throw IllegalStateException("MutationStatusResponse must be an object")
        // The variant is chosen by its required fields and the "state" value, in this order.
        return when {
            jsonObj.has("state") && jsonObj.has("requestId") && jsonObj.get("state")?.asString == "not_found" ->
                MutationStatusResponse.NotFound(context.deserialize(json, MutationStatusResponseNotFound::class.java))
            // Example: {"state":"pending","requestId":"r1"} has no turnId, so it matches no branch
            // and reaches the else throw, even though "pending" is a known state.
            jsonObj.has("state") && jsonObj.has("requestId") && jsonObj.has("turnId") && jsonObj.get("state")?.asString == "pending" ->
                MutationStatusResponse.Pending(context.deserialize(json, MutationStatusResponsePending::class.java))
            jsonObj.has("state") && jsonObj.has("receipt") && jsonObj.get("state")?.asString == "committed" ->
                MutationStatusResponse.Committed(context.deserialize(json, MutationStatusResponseCommitted::class.java))
            else -> throw IllegalStateException("No MutationStatusResponse branch matched")
        }
    }

    /**
     * Only the payload is written, so the variant must be recoverable from the payload's own
     * fields; MutationStatusResponseCommitted carries the state and receipt that the committed
     * check needs.
     */
    override fun serialize(
        src: MutationStatusResponse,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement = when (src) {
        is MutationStatusResponse.NotFound -> context.serialize(src.value)
        is MutationStatusResponse.Pending -> context.serialize(src.value)
        is MutationStatusResponse.Committed -> context.serialize(src.value)
    }
}
