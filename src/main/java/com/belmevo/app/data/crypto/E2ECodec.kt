package com.belmevo.app.data.crypto

import android.util.Log
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Per-message AEAD envelope codec. Uses CEKs stored in [E2EKeyStore].
 *
 * Decrypt: [decryptText] opens an envelope with the CEK of the given
 * session, using [aadTag] to build the AAD; it falls back to the raw string
 * if the session has no CEK or decryption fails.
 *
 * Encrypt: [encryptOutbound] seals plaintext content. **Fail-open**: a
 * missing CEK or a sealing error returns plaintext rather than throwing.
 */
class E2ECodec(
  private val keyStore: E2EKeyStore,
  private val enabled: () -> Boolean,
) {
  companion object {
    private const val TAG = "E2ECodec"
  }

  fun isEnabled(): Boolean = enabled()

  // ── decrypt ─────────────────────────────────

  /** Decrypt [text] if it looks like an envelope and a CEK exists for [sessionId]. */
  fun decryptText(sessionId: String, text: String, aadTag: String): String {
    if (!E2ECrypto.isEnvelope(text)) return text
    val key = keyStore.cekOrNull(sessionId) ?: run {
      Log.w(TAG, "decryptText: no CEK for session=$sessionId, returning raw envelope")
      return text
    }
    return try {
      val seq = 0L // sequence number is always 0 here
      val aad = "$sessionId|$seq|$aadTag"
      E2ECrypto.openEnvelope(text, key, aad)
    } catch (e: Exception) {
      Log.w(TAG, "decryptText: failed for session=$sessionId aad=$aadTag — ${e.message}")
      text
    }
  }

  /** Decrypt an entry `text` field. */
  fun decryptEntryText(sessionId: String, text: String): String =
    decryptText(sessionId, text, "text")

  /** Decrypt a `delta` field. */
  fun decryptDelta(sessionId: String, delta: String): String =
    decryptText(sessionId, delta, "delta")

  /** Decrypt a `title` field. */
  fun decryptTitle(sessionId: String, title: String): String =
    decryptText(sessionId, title, "title")

  /** Decrypt a `summary` field. */
  fun decryptSummary(sessionId: String, summary: String): String =
    decryptText(sessionId, summary, "summary")

  /** Decrypt a `msg` field. */
  fun decryptMsg(sessionId: String, msg: String): String =
    decryptText(sessionId, msg, "msg")

  // ── encrypt ─────────────────────────────────

  /**
   * Seal [content] as an envelope keyed by the CEK for [sessionId].
   * Fail-open: a missing CEK sends the content as plaintext. A CEK that
   * exists but fails to seal also falls back to plaintext with a warning.
   */
  fun encryptOutbound(content: String, sessionId: String): String {
    if (!enabled()) return content
    val key = keyStore.cekOrNull(sessionId) ?: run {
      Log.w(TAG, "encryptOutbound: no CEK for session=$sessionId, sending plaintext")
      return content
    }
    return try {
      val seq = 0L
      val aad = "$sessionId|$seq|send"
      E2ECrypto.sealEnvelope(content, key, aad)
    } catch (e: Exception) {
      Log.w(TAG, "encryptOutbound: failed for session=$sessionId — ${e.message}")
      // Fall back to plaintext.
      content
    }
  }

  /**
   * Outbound seal that must not fall back to plaintext: when E2E is enabled
   * and the CEK is missing, it throws [E2EMissingSessionKeyException].
   * Contrast with [encryptOutbound], which fails open.
   */
  @Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
  )
  fun encryptOutboundStrict(content: String, sessionId: String): String {
    if (!enabled()) return content
    val key = keyStore.cekOrNull(sessionId)
      ?: throw E2EMissingSessionKeyException(sessionId)
    return E2ECrypto.sealEnvelope(content, key, "$sessionId|0|send")
  }

  /**
   * Seal an outbound rename title with a request-scoped AAD; throws
   * [E2EMissingSessionKeyException] when E2E is enabled and no CEK exists.
   */
  @Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
  )
  fun encryptRenameTitleStrict(
    title: String,
    engine: String,
    sessionId: String,
    requestId: String,
  ): String {
    if (!enabled()) return title
    val key = keyStore.cekOrNull(sessionId)
      ?: throw E2EMissingSessionKeyException(sessionId)
    return E2ECrypto.sealEnvelope(
      title,
      key,
      renameTitleAad(engine, sessionId, requestId),
    )
  }

  /**
   * Decrypt an inbound rename title whenever an envelope is present. A
   * plaintext title is accepted only while E2E is disabled; otherwise it is
   * rejected with an [IllegalStateException].
   */
  @Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
  )
  fun decryptRenameTitleStrict(
    title: String,
    engine: String,
    sessionId: String,
    requestId: String,
  ): String {
    if (!E2ECrypto.isEnvelope(title)) {
      check(!enabled()) { "Plaintext rename response rejected" }
      return title
    }
    val key = keyStore.cekOrNull(sessionId)
      ?: throw E2EMissingSessionKeyException(sessionId)
    return E2ECrypto.openEnvelope(
      title,
      key,
      renameTitleAad(engine, sessionId, requestId),
    )
  }
}

/** AAD for rename-title envelopes, bound to engine, session and request. */
fun renameTitleAad(
  engine: String,
  sessionId: String,
  requestId: String,
): String = "$engine|$sessionId|$requestId|rename-title"
