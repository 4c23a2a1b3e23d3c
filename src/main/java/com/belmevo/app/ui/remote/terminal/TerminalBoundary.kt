/*
 * Validates messages from the terminal page, and loads the page's bundled assets checked against
 * digests. message parses raw text with TerminalWire, passes demand the condition that every field
 * is a string, then checks only the keys allowed for its type and returns the same object.
 * resources hashes the manifest against a fixed SHA-256 value first, then hashes each listed asset
 * against its manifest entry, so the assets are tied to the manifest digest.
 */
package com.belmevo.app.ui.remote.terminal

import android.content.res.AssetManager
import com.google.gson.JsonObject
import java.security.MessageDigest

object TerminalBoundary {
    const val ORIGIN = "https://terminal.quanemex.invalid"
    const val PAGE = "$ORIGIN/index.html"

    val files = setOf(
        "index.html", "terminal.js", "page.js", "xterm.css", "page.css", "NOTICE"
    )
    private val identifier = Regex("[A-Za-z0-9_-]{1,128}")

    fun message(raw: String): JsonObject {
        demand(raw.length <= 6_291_584)
        val message = TerminalWire.parse(raw)
        // Numbers, booleans, nulls and nested objects or arrays all fail this check.
        demand(message.entrySet().all { it.value.isJsonPrimitive && it.value.asJsonPrimitive.isString })
        val type = message["type"]?.asString ?: throw TerminalFailure()
        when (type) {
            "frame" -> {
                // If the channel is missing, null is not in the set, so the check fails.
                demand(message["channel"]?.asString in setOf("terminal-control-v1", "terminal-output-v1"))
                val encoded = message["bytes"]?.asString ?: throw TerminalFailure()
                // For 16,384 bytes, Base64 needs 4 × ceil(16384 / 3) = 21,848 characters. The
                // length is checked first, so oversized input is never decoded.
                demand(encoded.length <= 21_848 &&
                    java.util.Base64.getDecoder().decode(encoded).size <= 16_384)
                // Exact key-set equality means both extra and missing keys fail.
                demand(message.keySet() == setOf("type", "channel", "bytes"))
            }
            "reconnect" -> demand(message.keySet() == setOf("type"))
            "close" -> demand(message.keySet() == setOf("type"))
            "stop" -> {
                demand(listOf("ptyId", "managerEpoch", "stopId").all {
                    // orEmpty turns a missing field into "", which the 1–128 character pattern
                    // does not match.
                    identifier.matches(message[it]?.asString.orEmpty())
                })
                demand(message.keySet() == setOf("type", "ptyId", "managerEpoch", "stopId"))
            }
            "challenge" -> {
                demand(identifier.matches(message["challengeId"]?.asString.orEmpty()))
                demand(message.keySet() == setOf("type", "challengeId"))
            }
            "openLink" -> {
                val raw = message["url"]?.asString ?: throw TerminalFailure()
                demand(raw.length <= 8_192)
                // A malformed URL makes the URI constructor throw URISyntaxException.
                val uri = java.net.URI(raw)
                val scheme = uri.scheme?.lowercase()
                demand(scheme in setOf("http", "https") &&
                    uri.host != null && uri.rawUserInfo == null)
                demand(message.keySet() == setOf("type", "url"))
            }
            "copy" -> {
                val text = message["text"]?.asString ?: throw TerminalFailure()
                // The limit counts UTF-8 bytes, not characters, so a three-byte character uses
                // three of them.
                demand(text.toByteArray(Charsets.UTF_8).size <= 1_048_576)
                demand(message.keySet() == setOf("type", "text"))
            }
            else -> throw TerminalFailure()
        }
        return message
    }

    fun resources(assets: AssetManager): Map<String, ByteArray> {
        val pinned = assets.open("remote-terminal/manifest.json").use { it.readBytes() }
        demand(pinned.size <= 16_384)
        // The manifest itself is pinned by its SHA-256 digest.
        demand(MessageDigest.getInstance("SHA-256").digest(pinned).joinToString("") { "%02x".format(it) } ==
            "08b806b9aa64b2dd9bd070f08ef21af3c8fc4b7b86f921d58414803c56d9ba68")
        val manifest = TerminalWire.parse(TerminalWire.utf8(pinned))
        demand(manifest["protocol"].asInt == 1 &&
            manifest["engine"].asString == "6.0.0")
        val digests = manifest["files"].asJsonObject
        // The manifest must list exactly the names in files, with none extra and none missing.
        demand(digests.keySet() == files)
        return files.associateWith { name ->
            val bytes = assets.open("remote-terminal/$name").use { it.readBytes() }
            demand(bytes.size <= 8 * 1024 * 1024)
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            // "%02x" gives lowercase hex, so the manifest entries must also be lowercase.
            demand(digests[name].asString == digest)
            bytes
        }
    }

}
