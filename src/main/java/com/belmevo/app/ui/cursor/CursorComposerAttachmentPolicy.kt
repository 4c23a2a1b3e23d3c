/*
 * Caps composer attachments at LIMIT and builds the over-limit message and display labels.
 */
package com.belmevo.app.ui.cursor

object CursorComposerAttachmentPolicy {
  const val LIMIT: Int = 5

  /**
   * Keeps first-seen order and drops repeated tokens.
   */
  fun merge(first: List<String>, then: List<String>): List<String> = (first + then).distinct()

  /**
   * For example, a count of 7 gives "Remove 2 first", while 5 or fewer gives null, in step with
   * canSend.
   */
  fun blockMessage(count: Int, isZh: Boolean): String? {
    val over = count - LIMIT
    if (over <= 0) return null
    return if (isZh) {
      "最多 $LIMIT 个附件，请先移除 $over 个。"
    } else {
      "Up to $LIMIT attachments. Remove $over first."
    }
  }

  /**
   * A token ending in '/' has a blank last segment, so the whole token is used.
   */
  fun label(token: String): String = CursorComposerRestore.pendingFile(token)?.filename
    ?: token.substringAfterLast('/').ifBlank { token }

  fun canSend(count: Int): Boolean = count <= LIMIT
}
