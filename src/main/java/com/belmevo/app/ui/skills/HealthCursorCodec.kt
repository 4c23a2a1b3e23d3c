/*
 * Turns a HealthCursorState into an HMAC-SHA256-signed string token and back, so a returned cursor
 * is checked before its fields are used. encode joins six fields with '|', signs those bytes, and
 * base64url-encodes both halves; decode splits, verifies the signature, then parses.
 */
package com.belmevo.app.ui.skills

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

internal class HealthCursorCodec(
    private val key: SecretKey,
) {
    constructor(key: ByteArray) : this(SecretKeySpec(key, "HmacSHA256")) {
        // Only this byte-array constructor enforces the 32-byte minimum; a SecretKey passed
        // directly is not size-checked.
        require(key.size >= 32) { "Health cursor key must be at least 256 bits." }
    }

    // Token format: base64url("field|field|...") + "." + base64url(HMAC-SHA256 of the payload)
    fun encode(state: HealthCursorState): String {
        // The order of fields here must match the indices decode reads back.
        val payload = listOf(
            state.schemaVersion.toString(),
            state.catalogRevision.toString(),
            state.queryHash,
            state.offset.toString(),
            state.page.toString(),
            state.createdAtMillis.toString(),
        ).joinToString("|").toByteArray(Charsets.UTF_8)
        val mac = sign(payload)
        return base64(payload) + "." + base64(mac)
    }

    fun decode(token: String): HealthCursorState {
        val parts = token.split(".")
        // The base64url alphabet has no '.', so a valid token has exactly one dot.
        if (parts.size != 2) throw IllegalArgumentException("invalid_cursor")
        val payload = decode64(parts[0])
        val mac = decode64(parts[1])
        // MessageDigest.isEqual compares the MACs in constant time, and the check runs before any
        // field is parsed.
        if (!MessageDigest.isEqual(sign(payload), mac)) throw IllegalArgumentException("invalid_cursor")
        // Non-numeric fields still throw NumberFormatException from toInt or toLong below, not
        // invalid_cursor.
        val fields = payload.decodeToString().split("|")
        if (fields.size != 6) throw IllegalArgumentException("invalid_cursor")
        return HealthCursorState(
            schemaVersion = fields[0].toInt(),
            catalogRevision = fields[1].toInt(),
            queryHash = fields[2],
            offset = fields[3].toInt(),
            page = fields[4].toInt(),
            createdAtMillis = fields[5].toLong(),
        )
    }

    private fun sign(payload: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(key)
        return mac.doFinal(payload)
    }

    private fun base64(value: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value)

    private fun decode64(value: String): ByteArray =
        Base64.getUrlDecoder().decode(value)
}
