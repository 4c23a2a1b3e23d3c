package com.belmevo.app.data.crypto

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * End-to-end encryption primitives for chat sessions.
 *
 * Messages are sealed with AES-GCM under a per-session content key (CEK).
 * The CEK is distributed by wrapping it to each recipient's X25519 public key
 * (ephemeral X25519 agreement + HKDF-SHA256 + AES-GCM).
 */
object E2ECrypto {

    private const val ENV_PREFIX = "e2e:v1:"
    private const val WRAP_PREFIX = "wrap:v1:"

    private const val NONCE_LEN = 12
    private const val TAG_LEN = 16
    private const val EPH_PUB_LEN = 44

    private val rng = SecureRandom()

    init {
        // Provider "BC" is named explicitly in every X25519 lookup, so it must be registered
        // before they run; the null check stops it being added twice.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    /** Newly generated random 32-byte content key. */
    fun generateCEK(): ByteArray = ByteArray(32).also { rng.nextBytes(it) }

    /** AES-GCM seal bound to [aad]. Returns e2e:v1:<nonce||ct||tag>. */
    fun sealEnvelope(plaintext: String, cek: ByteArray, aad: String): String {
        // Every seal draws a fresh random nonce, because reusing a nonce under the same CEK breaks
        // GCM confidentiality and authenticity.
        val iv = ByteArray(NONCE_LEN).also { rng.nextBytes(it) }
        val aadBytes = aad.utf8Bytes()
        val cipher = aesCipherFor(Cipher.ENCRYPT_MODE, cek, iv, aadBytes)
        val ciphertext = cipher.doFinal(plaintext.utf8Bytes())
        // doFinal appends the 16-byte tag, so an empty plaintext still gives 28 bytes before
        // Base64.
        val envelope = iv + ciphertext
        return ENV_PREFIX + Base64.getEncoder().encodeToString(envelope)
    }

    /** Like [sealEnvelope] but over raw bytes (binary frames). */
    fun sealBytes(plaintext: ByteArray, cek: ByteArray, aad: String): ByteArray {
        val iv = ByteArray(NONCE_LEN).also { rng.nextBytes(it) }
        val cipher = aesCipherFor(Cipher.ENCRYPT_MODE, cek, iv, aad.utf8Bytes())
        val ciphertext = cipher.doFinal(plaintext)
        return iv + ciphertext
    }

    /** Like [openEnvelope] but over raw bytes (binary frames). */
    fun openBytes(sealed: ByteArray, cek: ByteArray, aad: String): ByteArray {
        if (sealed.size < NONCE_LEN + TAG_LEN) throw IllegalArgumentException("encrypted buffer too short")
        val iv = sealed.copyOfRange(0, NONCE_LEN)
        val ciphertext = sealed.copyOfRange(NONCE_LEN, sealed.size)
        val cipher = aesCipherFor(Cipher.DECRYPT_MODE, cek, iv, aad.utf8Bytes())
        return cipher.doFinal(ciphertext)
    }

    /** Open an envelope. Throws if GCM tag mismatch / wrong CEK / wrong AAD. */
    fun openEnvelope(sealed: String, cek: ByteArray, aad: String): String {
        if (!sealed.startsWith(ENV_PREFIX)) throw IllegalArgumentException("not an e2e envelope")
        val raw = Base64.getDecoder().decode(sealed.removePrefix(ENV_PREFIX))
        // Anything shorter than nonce plus tag cannot be a sealed message; malformed Base64 has
        // already thrown IllegalArgumentException above.
        if (raw.size < NONCE_LEN + TAG_LEN) throw IllegalArgumentException("envelope too short")
        val iv = raw.copyOfRange(0, NONCE_LEN)
        val ct = raw.copyOfRange(NONCE_LEN, raw.size)
        // doFinal throws AEADBadTagException when the CEK, the AAD or any sealed byte differs from
        // what was sealed.
        val cipher = aesCipherFor(Cipher.DECRYPT_MODE, cek, iv, aad.utf8Bytes())
        return String(cipher.doFinal(ct), Charsets.UTF_8)
    }

    fun isEnvelope(s: String): Boolean = s.startsWith(ENV_PREFIX)

    /** X25519 device key pair as Base64 (X.509 public key, canonical PKCS#8 private key). */
    fun generateDeviceKeyPair(): Pair<String, String> {
        val kpg = KeyPairGenerator.getInstance("X25519", BC)
        kpg.initialize(255, rng)
        val kp = kpg.generateKeyPair()
        val pubB64 = Base64.getEncoder().encodeToString(kp.public.encoded)
        val privB64 = Base64.getEncoder().encodeToString(kp.private.encoded)
        return pubB64 to canonicalPrivateKeyB64(privB64)
    }

    /** Normalize a PKCS#8 X25519 private key to the 48-byte form (fixed prefix + 32-byte scalar). */
    fun canonicalPrivateKeyB64(encoded: String): String {
        val der = Base64.getDecoder().decode(encoded)
        // A 48-byte key is returned unchanged without parsing; any other length is parsed as
        // PKCS#8 and rebuilt from its 32-byte scalar.
        if (der.size == 48) return encoded
        val privateKey = PrivateKeyInfo.getInstance(der).parsePrivateKey()
        val scalar = ASN1OctetString.getInstance(privateKey).octets
        if (scalar.size != 32) throw IllegalArgumentException("invalid X25519 private key")
        // The 16-byte prefix plus the 32-byte scalar gives the 48-byte form accepted above.
        val pkcs8 = X25519_PKCS8_PREFIX + scalar
        return Base64.getEncoder().encodeToString(pkcs8)
    }

    /** Wrap CEK to a recipient peer pub key. Returns wrap:v1:<eph_pub||nonce||ct||tag>. */
    fun wrapCEK(cek: ByteArray, recipientPubB64: String, sessionId: String): String {
        // Ephemeral X25519 pub keys are 44 bytes (X.509); nonce 12; tag 16.
        val ephKp = KeyPairGenerator.getInstance("X25519", BC).apply {
            initialize(255, rng)
        }.generateKeyPair()

        val kf = KeyFactory.getInstance("X25519", BC)
        val recipientPub = kf.generatePublic(
            X509EncodedKeySpec(Base64.getDecoder().decode(recipientPubB64))
        )

        val ka = KeyAgreement.getInstance("X25519", BC)
        ka.init(ephKp.private)
        ka.doPhase(recipientPub, true)
        val dh = ka.generateSecret()

        // HKDF via HMAC-SHA-256 (RFC 5869). L=32 means T(1) only, which is
        // T(1) = HMAC(PRK, info ‖ 0x01). It is computed directly with the
        // HmacSHA256 Mac.
        val wrapKey = hkdfSha256(dh, sessionId.utf8Bytes(), HKDF_INFO.utf8Bytes(), 32)

        val iv = ByteArray(NONCE_LEN).also { rng.nextBytes(it) }
        val ct = aesCipherFor(Cipher.ENCRYPT_MODE, wrapKey, iv, null).doFinal(cek)

        val ephPub = ephKp.public.encoded
        val body = ephPub + iv + ct
        return WRAP_PREFIX + Base64.getEncoder().encodeToString(body)
    }

    /** Unwrap CEK with our private key. Inverse of [wrapCEK]. */
    fun unwrapCEK(wrapped: String, recipientPrivB64: String, sessionId: String): ByteArray {
        if (!wrapped.startsWith(WRAP_PREFIX)) throw IllegalArgumentException("not a wrapped key")
        val raw = Base64.getDecoder().decode(wrapped.removePrefix(WRAP_PREFIX))
        // The minimum is 44 + 12 + 16 = 72 bytes; a wrapped 32-byte CEK is 104 bytes, since its
        // ciphertext carries the tag.
        if (raw.size < EPH_PUB_LEN + NONCE_LEN + TAG_LEN) throw IllegalArgumentException("wrapped key too short")
        val ephPub = raw.copyOfRange(0, EPH_PUB_LEN)
        val iv = raw.copyOfRange(EPH_PUB_LEN, EPH_PUB_LEN + NONCE_LEN)
        val ct = raw.copyOfRange(EPH_PUB_LEN + NONCE_LEN, raw.size)

        val kf = KeyFactory.getInstance("X25519", BC)
        val eph = kf.generatePublic(X509EncodedKeySpec(ephPub))
        val priv = kf.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(recipientPrivB64)))

        val ka = KeyAgreement.getInstance("X25519", BC)
        ka.init(priv)
        ka.doPhase(eph, true)
        val dh = ka.generateSecret()

        // The session id is the HKDF salt, so a wrapped key only unwraps under the same session id
        // it was wrapped for.
        val wrapKey = hkdfSha256(dh, sessionId.utf8Bytes(), HKDF_INFO.utf8Bytes(), 32)

        return aesCipherFor(Cipher.DECRYPT_MODE, wrapKey, iv, null).doFinal(ct)
    }

    /** Out-of-band fingerprint for trust verification: SHA-256(sorted pubs) as 10 base32 chars, "XXXXX-XXXXX". */
    fun safetyNumber(pubA: String, pubB: String): String {
        // Sorting makes the result independent of argument order, so both peers compute the same
        // number.
        val sorted = listOf(pubA, pubB).sorted()
        val md = MessageDigest.getInstance("SHA-256")
        md.update(sorted[0].utf8Bytes())
        md.update(sorted[1].utf8Bytes())
        val digest = md.digest()
        // One base32 char from the low 5 bits of each of the first 10 digest bytes.
        val sb = StringBuilder(10)
        // Masking with 0x1f turns the signed byte into an index from 0 to 31; ten characters carry
        // 50 bits of the digest.
        for (i in 0 until 10) sb.append(B32[digest[i].toInt() and 0x1f])
        // For example, ABCDEFGHIJ becomes ABCDE-FGHIJ.
        return sb.substring(0, 5) + "-" + sb.substring(5)
    }

    // ─── AES-GCM cipher factory (centralises Cipher.getInstance) ───────────────

    private fun aesCipherFor(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray?): Cipher {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag matches TAG_LEN, and the 32-byte keys used here select AES-256.
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        if (aad != null) cipher.updateAAD(aad)
        return cipher
    }

    /** RFC 5869 HKDF-SHA256, restricted to L ≤ 32 (T(1) only). */
    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // One expand block yields 32 bytes; copyOf would zero-pad any larger length instead of
        // deriving more key material.
        require(length <= 32) { "hkdfSha256: L>32 needs more expand blocks" }
        val mac = Mac.getInstance("HmacSHA256")
        // Extract: PRK = HMAC-SHA256(salt, ikm)
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        // Expand: T(1) = HMAC-SHA256(PRK, info || 0x01)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info)
        mac.update(byteArrayOf(0x01))
        val okm = mac.doFinal()
        return okm.copyOf(length)
    }

    private fun String.utf8Bytes(): ByteArray = toByteArray(Charsets.UTF_8)

    private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    private const val HKDF_INFO = "belmevo-e2e-cek-wrap"
    private const val BC = "BC"
    private val X25519_PKCS8_PREFIX = byteArrayOf(
        0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06,
        0x03, 0x2b, 0x65, 0x6e, 0x04, 0x22, 0x04, 0x20
    )
}
