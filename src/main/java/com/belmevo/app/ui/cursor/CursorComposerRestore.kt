/*
 * Holds a composer's restorable text, intent and attachment tokens for a paper, and converts a
 * pending file to a token and back: its JSON goes through UTF-8 and unpadded URL-safe Base64
 * behind a fixed prefix.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONObject
import java.util.Base64

internal data class CursorComposerRestore(
  val paperId: String,
  val text: String,
  val intentId: String,
  val attachments: List<String> = emptyList()
) {
  companion object {
    private const val PREFIX = "cursor-pending:"

    fun attachmentToken(file: CursorPendingFile): String {
      val encoded = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(file.toJson().toString().toByteArray(Charsets.UTF_8))
      return PREFIX + encoded
    }

    fun pendingFile(token: String): CursorPendingFile? {
      if (!token.startsWith(PREFIX)) return null
      // Any exception while decoding or parsing yields null instead of propagating.
      return runCatching {
        val raw = Base64.getUrlDecoder().decode(token.removePrefix(PREFIX))
        CursorPendingFile.fromJson(JSONObject(raw.toString(Charsets.UTF_8)))
      }.getOrNull()
    }
  }
}
