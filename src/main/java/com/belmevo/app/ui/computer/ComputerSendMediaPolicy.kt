/*
 * Checks whether images may be attached to a message for the computer and converts them for the
 * JSON payload and for local display. Only PNG, JPEG, WebP and GIF types are accepted, matched
 * case-insensitively. Both outputs store the same lowercased MIME type, so they agree. Server
 * error codes are sorted into media errors and turned into English or Chinese text.
 */
package com.belmevo.app.ui.computer

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object ComputerSendMediaPolicy {
  const val MAX_IMAGES = 8
  private val IMAGE_TYPES = setOf("image/png", "image/jpeg", "image/webp", "image/gif")

  fun isSendableImage(mimeType: String): Boolean {
    return mimeType.lowercase() in IMAGE_TYPES
  }

  fun mayOfferImages(
    capabilities: ComputerServiceCapabilities,
    statusMachine: String?,
    machine: String,
  ): Boolean {
    // Images are offered when no machine status is known, when a non-blank target differs from the
    // reported machine, or when the service reports promptMedia. A blank machine with a known
    // status therefore depends only on promptMedia.
    return statusMachine == null ||
      machine.isNotBlank() && statusMachine != machine ||
      capabilities.promptMedia
  }

  fun clientRequestId(text: String, images: List<ComputerOutgoingImage>): String {
    // The id hashes the trimmed text and the image URLs, so resending identical content gives the
    // same id.
    val digest = MessageDigest.getInstance("SHA-256")
      .digest((listOf(text.trim()) + images.map { it.url }).joinToString("\n").toByteArray())
    // Each byte becomes two hex digits, 64 in all. take(32) keeps the first 16 bytes, giving ids
    // of "m-" plus 32 hex characters.
    return "m-" + digest.joinToString("") { "%02x".format(it) }.take(32)
  }

  fun mediaJson(images: List<ComputerOutgoingImage>): JSONArray {
    return JSONArray(images.map { image ->
      JSONObject()
        .put("url", image.url)
        .put("mimeType", image.mimeType.lowercase())
        .put("filename", image.filename)
    })
  }

  fun localImages(images: List<ComputerOutgoingImage>): List<ComputerPaperImage> {
    return images.map {
      ComputerPaperImage(
        url = it.url,
        name = it.filename,
        mimeType = it.mimeType.lowercase(),
      )
    }
  }

  fun isMediaError(code: String?): Boolean {
    return code in setOf(
      "invalid_media",
      "computer_media_unsupported",
      "media_invalid",
      "media_unavailable",
      "media_too_large",
    )
  }

  /**
   * Codes without their own text, including null and "invalid_media", get the generic message.
   */
  fun copy(code: String?, zh: Boolean): String {
    return when (code) {
      "computer_media_unsupported" -> if (zh) {
        "这台电脑上的 Quanemex 版本不支持接收图片，请更新电脑上的 Quanemex 后重试。"
      } else {
        "Quanemex on this computer can't receive images yet. Update Quanemex on the computer and try again."
      }
      "media_unavailable" -> if (zh) {
        "电脑没能取到这张图片，请重试。"
      } else {
        "The computer couldn't fetch the image. Try again."
      }
      "media_too_large" -> if (zh) "图片太大，电脑没有收下。" else "The image is too large for the computer."
      else -> if (zh) "这张图片不能发给电脑。" else "This image can't be sent to the computer."
    }
  }
}
