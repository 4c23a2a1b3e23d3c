/*
 * Converts between Gson JSON objects and the three MessageContent variants. Reading checks for
 * required fields and the kind string, then lets Gson fill the matching data class and wraps it.
 * Writing unwraps the variant and serializes the inner data class, whose own kind field keeps the
 * tag for the next read.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal object MessageContentAdapter : JsonDeserializer<MessageContent>, JsonSerializer<MessageContent> {
    // Picks the variant whose required fields are present and whose "kind" matches.
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MessageContent {
        // Arrays, primitives and JSON null fail here with IllegalStateException before any field
        // is checked.
        val obj = json.takeIf { it.isJsonObject }?.asJsonObject ?: error("MessageContent must be an object")
        if (obj.has("kind") && obj.has("text") && obj.get("kind")?.asString == "text") return MessageContent.Text(context.deserialize(json, MessageContentText::class.java))
        if (obj.has("kind") && obj.has("fileId") && obj.has("name") && obj.has("mediaType") && obj.get("kind")?.asString == "file_ref") return MessageContent.FileRef(context.deserialize(json, MessageContentFileRef::class.java))
        if (obj.has("kind") && obj.has("callId") && obj.has("title") && obj.has("outcome") && obj.get("kind")?.asString == "tool_summary") return MessageContent.ToolSummary(context.deserialize(json, MessageContentToolSummary::class.java))
        // Any other kind fails here with IllegalStateException, and so does a known kind with a
        // missing field, such as a file_ref without mediaType.
        error("No MessageContent branch matched")
    }

    override fun serialize(src: MessageContent, typeOfSrc: Type, context: JsonSerializationContext): JsonElement = when (src) {
        is MessageContent.Text -> context.serialize(src.value)
        is MessageContent.FileRef -> context.serialize(src.value)
        is MessageContent.ToolSummary -> context.serialize(src.value)
    }
}
