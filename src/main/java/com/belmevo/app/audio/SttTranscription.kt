/*
 * Turns an HTTP status and JSON body into trimmed transcript text. It throws stt_http_<status>
 * outside 2xx, stt_provider_error for a non-null error field and stt_invalid_response for anything
 * else unusable.
 */
package com.belmevo.app.audio

import com.google.gson.JsonParser

internal object SttTranscription {
    @Throws(SttException::class)
    fun decode(status: Int, payload: String): String {
        if (status !in 200..299) throw SttException("stt_http_$status")
        return try {
            val json = JsonParser.parseString(payload).asJsonObject
            if (json.has("error") && !json["error"].isJsonNull) throw SttException("stt_provider_error")
            val text = json["text"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
                ?: throw SttException("stt_invalid_response")
            text.trim()
        } catch (e: SttException) {
            throw e
        } catch (_: Exception) {
            throw SttException("stt_invalid_response")
        }
    }
}
