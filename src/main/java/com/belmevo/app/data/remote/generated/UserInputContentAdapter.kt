/*
 * Converts UserInputContent variants to and from Gson JSON. Reading checks the object's "kind"
 * value together with one required field to pick a variant, then lets the context fill that
 * variant's payload class from the same JSON. Writing serializes only the wrapped payload, so no
 * wrapper layer appears in the output.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal object UserInputContentAdapter : JsonDeserializer<UserInputContent>, JsonSerializer<UserInputContent> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): UserInputContent {
        val obj = json.takeIf(JsonElement::isJsonObject)?.asJsonObject
            ?: error("UserInputContent must be an object")
        return when {
            // Both keys must be present and "kind" must equal "text"; an object with kind "text"
            // but no text field falls through to the error branch.
            obj.has("kind") && obj.has("text") && obj.get("kind")?.asString == "text" -> {
                UserInputContent.Text(context.deserialize(json, UserInputContentText::class.java))
            }
            obj.has("kind") && obj.has("fileId") && obj.get("kind")?.asString == "file_ref" -> {
                UserInputContent.FileRef(context.deserialize(json, UserInputContentFileRef::class.java))
            }
            else -> error("No UserInputContent branch matched")
        }
    }

    override fun serialize(src: UserInputContent, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return when (src) {
            is UserInputContent.Text -> context.serialize(src.value)
            is UserInputContent.FileRef -> context.serialize(src.value)
        }
    }
}
