/*
 * Turns a receipt JSON object into one of three receipt variants by checking its status value and
 * required keys. The Gson context then decodes the whole object into the matching data class.
 * Serialization writes the wrapped data class back, and that class's own status field carries the
 * discriminator.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.math.BigInteger

internal object ConversationMutationReceiptResponseAdapter :
    JsonDeserializer<ConversationMutationReceiptResponse>,
    JsonSerializer<ConversationMutationReceiptResponse> {

  override fun deserialize(
      json: JsonElement,
      typeOfT: Type,
      context: JsonDeserializationContext,
  ): ConversationMutationReceiptResponse {
    // Non-object input, such as an array or a JSON null, fails here with an IllegalStateException
    // before any branch is tried.
    val obj = json.takeIf { it.isJsonObject }?.asJsonObject
        ?: error("ConversationMutationReceiptResponse must be an object")
    if (obj.has("status") &&
        obj.has("conversation") &&
        obj.get("status")?.asString == "committed") {
      return ConversationMutationReceiptResponse.Committed(
          context.deserialize<ConversationMutationReceiptResponseCommitted>(json, ConversationMutationReceiptResponseCommitted::class.java)
      )
    }
    if (obj.has("status") &&
        obj.has("deletion") &&
        obj.get("status")?.asString == "deletion_started") {
      return ConversationMutationReceiptResponse.DeletionStarted(
          context.deserialize<ConversationMutationReceiptResponseDeletionStarted>(json, ConversationMutationReceiptResponseDeletionStarted::class.java)
      )
    }
    // Conflict also needs httpStatus equal to 409 by BigInteger value, so
    // {"status":"conflict","httpStatus":409,"current":{…}} matches while the same body with 410
    // falls through.
    if (obj.has("status") &&
        obj.has("httpStatus") &&
        obj.has("current") &&
        obj.get("status")?.asString == "conflict" &&
        obj.get("httpStatus")?.asBigInteger == BigInteger("409")) {
      return ConversationMutationReceiptResponse.Conflict(
          context.deserialize<ConversationMutationReceiptResponseConflict>(json, ConversationMutationReceiptResponseConflict::class.java)
      )
    }
    // Unknown status values, or a known status missing its companion key, end here with an
    // IllegalStateException.
    error("No ConversationMutationReceiptResponse branch matched")
  }

  override fun serialize(
      src: ConversationMutationReceiptResponse,
      typeOfSrc: Type,
      context: JsonSerializationContext,
  ): JsonElement = when (src) {
    is ConversationMutationReceiptResponse.Committed -> context.serialize(src.value)
    is ConversationMutationReceiptResponse.DeletionStarted -> context.serialize(src.value)
    is ConversationMutationReceiptResponse.Conflict -> context.serialize(src.value)
  }
}
