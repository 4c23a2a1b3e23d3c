/*
 * Packs a device's E2E key pair into a single portable text string and parses it back. `create`
 * checks the identity and computes a SHA-256 checksum over the version, device id and both keys.
 * `encoded` turns the whole package into JSON, then into unpadded URL-safe Base64 behind a fixed
 * prefix. `decode` reverses those steps, then rejects the result unless the version, the checksum
 * and a key-pair round trip all check out.
 */
package com.belmevo.app.data.crypto

import com.google.gson.Gson
import java.security.MessageDigest
import java.util.Base64

/**
 * Versioned, self-contained E2E identity package for device recovery.
 */
data class E2ERecoveryPackage(
    val version: Int,
    val deviceId: String,
    val publicKeyB64: String,
    val privateKeyB64: String,
    val checksum: String,
) {
    /**
     * Gson serializes all five properties, including the checksum, so `decode` can recompute and
     * compare it.
     */
    fun encoded(): String {
        val json = Gson().toJson(this)
        val payload = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(json.toByteArray(Charsets.UTF_8))
        return PREFIX + payload
    }

    companion object {
        const val CURRENT_VERSION = 1
        const val PREFIX = "quanemex-recovery:v1:"
        private const val MAX_ENCODED_BYTES = 16 * 1024

        fun create(
            deviceId: String,
            publicKeyB64: String,
            privateKeyB64: String,
        ): E2ERecoveryPackage {
            validateIdentity(deviceId, publicKeyB64, privateKeyB64)
            return E2ERecoveryPackage(
                version = CURRENT_VERSION,
                deviceId = deviceId,
                publicKeyB64 = publicKeyB64,
                privateKeyB64 = privateKeyB64,
                checksum = checksum(CURRENT_VERSION, deviceId, publicKeyB64, privateKeyB64),
            )
        }

        fun decode(encoded: String): E2ERecoveryPackage {
            // The 16384-byte cap applies to the raw input before whitespace is stripped, so
            // whitespace counts toward the limit.
            require(encoded.toByteArray(Charsets.UTF_8).size <= MAX_ENCODED_BYTES) {
                "invalid recovery encoding"
            }
            val normalized = encoded.filterNot(Char::isWhitespace)
            require(normalized.startsWith(PREFIX)) { "not a Quanemex recovery package" }
            val payload = normalized.removePrefix(PREFIX)
            // The encoder strips padding; restore it before decoding.
            val paddedPayload = payload + "=".repeat((4 - payload.length % 4) % 4)
            // For example, a 22-character payload gets (4 - 22 % 4) % 4 = 2 '=' characters, and a
            // 24-character payload gets none.
            val json = Base64.getUrlDecoder().decode(paddedPayload)
            val parsed = Gson().fromJson(json.toString(Charsets.UTF_8), E2ERecoveryPackage::class.java)
                ?: error("invalid recovery encoding")
            require(parsed.version == CURRENT_VERSION) { "unsupported recovery version" }
            // Changing any field without recomputing the hash makes this comparison fail.
            val expected = checksum(parsed.version, parsed.deviceId, parsed.publicKeyB64, parsed.privateKeyB64)
            require(parsed.checksum == expected) { "recovery checksum mismatch" }
            // A matching checksum shows only that the fields are consistent, so the key pair is
            // still checked here.
            validateIdentity(parsed.deviceId, parsed.publicKeyB64, parsed.privateKeyB64)
            return parsed
        }

        private fun validateIdentity(
            deviceId: String,
            publicKeyB64: String,
            privateKeyB64: String,
        ) {
            require(deviceId.isNotBlank() && deviceId.toByteArray(Charsets.UTF_8).size <= 256) {
                "invalid recovery device identity"
            }
            // Uses the standard Base64 alphabet, unlike the URL-safe outer wrapping; malformed
            // input throws IllegalArgumentException.
            val publicKey = Base64.getDecoder().decode(publicKeyB64)
            val privateKey = Base64.getDecoder().decode(privateKeyB64)
            require(publicKey.size == 44 && privateKey.size == 48) {
                "invalid recovery key encoding (${publicKey.size}/${privateKey.size})"
            }
            // Wraps a throwaway CEK with the public key and unwraps it with the private key;
            // getting the same bytes back proves the two keys belong together.
            val sampleCek = E2ECrypto.generateCEK()
            val wrapped = E2ECrypto.wrapCEK(sampleCek, publicKeyB64, "quanemex-recovery-validation")
            require(
                MessageDigest.isEqual(
                    sampleCek,
                    E2ECrypto.unwrapCEK(wrapped, privateKeyB64, "quanemex-recovery-validation"),
                ),
            ) { "recovery key pair mismatch" }
        }

        private fun checksum(
            version: Int,
            deviceId: String,
            publicKeyB64: String,
            privateKeyB64: String,
        ): String {
            // The NUL separator keeps field boundaries apart, so ("ab","c") and ("a","bc") hash
            // differently.
            val material = listOf(version.toString(), deviceId, publicKeyB64, privateKeyB64)
                .joinToString(separator = "\u0000")
            // Produces 64 lowercase hex characters.
            return MessageDigest.getInstance("SHA-256")
                .digest(material.toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { "%02x".format(it) }
        }
    }
}
