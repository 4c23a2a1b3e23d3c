package com.belmevo.app.ui.remote

import java.security.MessageDigest

/**
 * One clipboard item on the wire: its uniform type and its bytes. [sha256] is the lowercase hex
 * digest of the bytes, which offers carry and receivers check.
 */
class RemoteClipboardContent(val uniformType: String, val data: ByteArray) {
    val sha256: String by lazy {
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /** The text of a plain-text item; null for other types or bytes that are not UTF-8. */
    val text: String?
        get() = if (uniformType != RemoteClipboardPolicy.TEXT_TYPE) null else try {
            Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(data)).toString()
        } catch (_: java.nio.charset.CharacterCodingException) {
            null
        }

    companion object {
        fun text(value: String) = RemoteClipboardContent(RemoteClipboardPolicy.TEXT_TYPE, value.toByteArray(Charsets.UTF_8))
        fun png(bytes: ByteArray) = RemoteClipboardContent(RemoteClipboardPolicy.PNG_TYPE, bytes)
    }
}
