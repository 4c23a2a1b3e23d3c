/*
 * Parses the update-check JSON into FirmwareUpdateInfo, returning null when no update is offered.
 * Any structural problem surfaces as FirmwareUpdateException with invalid_response, while board
 * and URL checks raise their own codes.
 */
package com.belmevo.app.ble

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl.Companion.toHttpUrl

object FirmwareUpdateResponse {
    fun parse(raw: String, board: String): FirmwareUpdateInfo? {
        try {
            val root = JsonParser.parseString(raw).asJsonObject
            val available = root.get("update_available")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                ?.asBoolean ?: throw FirmwareUpdateException("invalid_response")
            if (!available) return null
            val hardwareRevision = root.text("hardware_revision", 256)
            // A blank expected board is rejected even before comparing.
            if (board.isBlank() || hardwareRevision != board) {
                throw FirmwareUpdateException("board_mismatch")
            }
            val url = root.text("url", 2048).toHttpUrl()
            // Only https on port 443 to one of two fixed hosts, with no credentials or fragment,
            // is accepted, and toHttpUrl throwing on a malformed string ends up as
            // invalid_response through the catch below.
            if (url.scheme != "https" || url.host !in setOf("media.example", "downloads.example") ||
                url.port != 443 || url.username.isNotEmpty() || url.password.isNotEmpty() ||
                url.fragment != null
            ) throw FirmwareUpdateException("invalid_download_url")
            val changelog = root.get("changelog")
                ?.takeIf { !it.isJsonNull }
                ?.let {
                    // The changelog may be absent or JSON null, but otherwise it must be a string
                    // of at most 16384 characters.
                    if (!it.isJsonPrimitive || !it.asJsonPrimitive.isString || it.asString.length > 16 * 1024) {
                        throw FirmwareUpdateException("invalid_response")
                    }
                    it.asString
                }
            return FirmwareUpdateInfo(
                root.text("version", 128),
                url,
                hardwareRevision,
                changelog
            )
        } catch (e: FirmwareUpdateException) {
            // Rethrown unchanged so its specific code is not replaced by invalid_response.
            throw e
        } catch (e: Exception) {
            throw FirmwareUpdateException("invalid_response")
        }
    }

    /**
     * Reads a required non-blank string field of at most maxLength characters, where missing,
     * null, non-string, blank or too long all throw invalid_response.
     */
    private fun JsonObject.text(name: String, maxLength: Int) =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            ?.takeIf { it.isNotBlank() && it.length <= maxLength }
            ?: throw FirmwareUpdateException("invalid_response")
}
