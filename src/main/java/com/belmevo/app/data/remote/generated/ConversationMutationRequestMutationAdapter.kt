/*
 * Converts JSON to and from the ConversationMutationRequestMutation wrapper for Gson. Reading
 * accepts only a JSON object, picks the Rename, SetState or Delete variant, and hands that same
 * object to the context to fill the matching payload class. Writing unwraps the payload and lets
 * the context serialize it, so the payload's own kind field is what tags the output.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal object ConversationMutationRequestMutationAdapter : JsonDeserializer<ConversationMutationRequestMutation>, JsonSerializer<ConversationMutationRequestMutation> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): ConversationMutationRequestMutation {
        // Arrays, primitives and JSON null fail here with an IllegalStateException.
        val obj = json.takeIf { it.isJsonObject }?.asJsonObject
            ?: error("ConversationMutationRequestMutation must be an object")
        // The variant is chosen by the "kind" discriminator together with the fields that variant requires.
        return when {
            // Branches are tried in order; for example {"kind":"rename"} without a title matches
            // no branch and reaches the error below.
            obj.has("kind") && obj.has("title") && obj.get("kind")?.asString == "rename" -> {
                ConversationMutationRequestMutation.Rename(context.deserialize(json, ConversationMutationRequestMutationRename::class.java))
            }
            obj.has("kind") && obj.has("state") && obj.get("kind")?.asString == "set_state" -> {
                ConversationMutationRequestMutation.SetState(context.deserialize(json, ConversationMutationRequestMutationSetState::class.java))
            }
            // Delete needs only kind; any other fields are passed along with the object to the
            // payload deserializer.
            obj.has("kind") && obj.get("kind")?.asString == "delete" -> {
                ConversationMutationRequestMutation.Delete(context.deserialize(json, ConversationMutationRequestMutationDelete::class.java))
            }
            else -> error("No ConversationMutationRequestMutation branch matched")
        }
    }
    override fun serialize(
        src: ConversationMutationRequestMutation,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement = when (src) {
        is ConversationMutationRequestMutation.Rename -> context.serialize(src.value)
        is ConversationMutationRequestMutation.SetState -> context.serialize(src.value)
        is ConversationMutationRequestMutation.Delete -> context.serialize(src.value)
    }
}
