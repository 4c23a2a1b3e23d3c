/*
 * Turns a failure into a status and error code: an IOException gives a null status, so network is
 * true; messages like "HTTP 500: {...}" give the status and the JSON error field.
 */
package com.belmevo.app.data.remote

import java.io.IOException
import org.json.JSONObject

internal data class ComputerLinkHttpError(val status: Int?, val code: String?) {
    val network: Boolean get() = status == null

    companion object {
        fun parse(error: Throwable): ComputerLinkHttpError {
            if (error is IOException) return ComputerLinkHttpError(null, null)
            // Messages not matching the pattern get status -1, so network stays false.
            val match = HEAD.find(error.message.orEmpty()) ?: return ComputerLinkHttpError(-1, null)
            val code = runCatching {
                // Invalid JSON or a non-string or blank error field leaves code null.
                JSONObject(match.groupValues[2]).opt("error") as? String
            }.getOrNull()?.takeIf { it.isNotBlank() }
            return ComputerLinkHttpError(match.groupValues[1].toInt(), code)
        }

        private val HEAD = Regex("^HTTP (\\d{3}): (.*)$", RegexOption.DOT_MATCHES_ALL)
    }
}
