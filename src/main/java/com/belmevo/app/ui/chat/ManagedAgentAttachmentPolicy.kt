/*
 * Builds JSON attachment payloads for three transports (kimiBlock, piItem and dshBlock), each with
 * its own byte limit, and returns null when an attachment cannot be represented. Each builder
 * sorts the bytes into image, PDF, strict UTF-8 text or other binary using the helpers defined
 * first. kimiBlock adds two local keys, and wire strips them before sending. chip reads the same
 * keys, or falls back to other fields, to label a staged attachment.
 */
package com.belmevo.app.ui.chat

import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import java.util.UUID

/** Preflight and conversion limits for managed agent attachment transports. */
object ManagedAgentAttachmentPolicy {
  const val KIMI_MAX_BYTES = 4 * 1024 * 1024
  const val DSH_MAX_BYTES = 6 * 1024 * 1024
  const val PI_MAX_ITEMS = 8
  const val PI_MAX_BYTES = 4 * 1024 * 1024
  const val LOCAL_NAME = "localAttachmentName"
  const val LOCAL_ID = "localAttachmentID"

  private val imageExtensions = mapOf(
    "png" to "image/png",
    "jpg" to "image/jpeg",
    "jpeg" to "image/jpeg",
    "gif" to "image/gif",
    "webp" to "image/webp",
  )

  /**
   * The extension wins over the declared MIME, which is used only if it is one of the known image
   * types; "a.PNG" with "text/plain" gives "image/png".
   */
  fun imageMime(name: String, declared: String): String? =
    imageExtensions[name.substringAfterLast('.', "").lowercase()]
      ?: declared.takeIf { it in imageExtensions.values }

  /** Identify supported image bytes by magic bytes, independent of filename/provider MIME. */
  fun sniffImage(bytes: ByteArray): String? {
    // Each expected value is compared with the unsigned byte, so 0xff matches; an array shorter
    // than the signature never matches.
    fun starts(vararg values: Int) =
      bytes.size >= values.size && values.indices.all { (bytes[it].toInt() and 0xff) == values[it] }
    return when {
      starts(0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a) -> "image/png"
      starts(0xff, 0xd8, 0xff) -> "image/jpeg"
      starts(0x47, 0x49, 0x46, 0x38) -> "image/gif"
      // WebP needs "RIFF" at offset 0 and "WEBP" at offsets 8 to 11, so the 12-byte check comes
      // before decoding.
      bytes.size >= 12 && starts(0x52, 0x49, 0x46, 0x46) &&
        bytes.decodeToString(8, 12, false) == "WEBP" -> "image/webp"
      else -> null
    }
  }

  /**
   * Both the .pdf extension and the %PDF- header are required.
   */
  fun isPdf(name: String, bytes: ByteArray) =
    name.substringAfterLast('.', "").lowercase() == "pdf" &&
      bytes.size >= 5 &&
      bytes.decodeToString(0, 5, false) == "%PDF-"

  fun utf8Text(bytes: ByteArray): String? {
    // The reporting decoder throws on malformed input, and runCatching turns that into null.
    val text = runCatching {
      Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes)).toString()
    }.getOrNull()
    // Only strictly valid UTF-8 without NUL characters counts as text.
    return text?.takeIf { '\u0000' !in it }
  }

  /**
   * Slashes become underscores so the name stays one URI path segment; a blank name becomes
   * "file", and URLEncoder's "+" becomes "%20", so "a b/c" gives "a%20b_c".
   */
  private fun encodedName(name: String) =
    URLEncoder.encode(name.replace('/', '_').ifBlank { "file" }, "UTF-8").replace("+", "%20")

  /** Build the wire block with two local keys, which are removed by [wire]. */
  fun kimiBlock(
    engine: String,
    name: String,
    mime: String,
    bytes: ByteArray,
    id: String = UUID.randomUUID().toString(),
  ): JSONObject? {
    if (bytes.size > KIMI_MAX_BYTES) return null
    // An empty image falls through to the resource path instead of becoming an image block.
    imageMime(name, mime)?.takeIf { bytes.isNotEmpty() }?.let {
      return JSONObject()
        .put(LOCAL_NAME, name)
        .put(LOCAL_ID, id)
        .put("type", "image")
        .put("mimeType", it)
        .put("data", bytes.base64())
    }

    val resource = JSONObject().put("uri", "attachment:///$id/${encodedName(name)}")
    val text = utf8Text(bytes)
    when {
      engine == "opencode" && isPdf(name, bytes) ->
        resource.put("mimeType", "application/pdf").put("blob", bytes.base64())
      text != null && (engine != "kimi" || mime.startsWith("text/") || mime == "application/json") ->
        resource.put("mimeType", "text/plain").put("text", text)
      engine != "kimi" -> return null
      else -> resource.put("mimeType", mime.ifBlank { "application/octet-stream" }).put("blob", bytes.base64())
    }
    return JSONObject().put(LOCAL_NAME, name).put(LOCAL_ID, id).put("type", "resource").put("resource", resource)
  }

  /**
   * Copying through a string round trip leaves the staged block's local keys intact for chip.
   */
  fun wire(block: JSONObject) = JSONObject(block.toString()).apply { remove(LOCAL_NAME); remove(LOCAL_ID) }

  /**
   * One Pi wire item. PDFs are converted by a caller-supplied extractor; other
   * binary files are rejected instead of being corrupted by lenient text decoding.
   */
  fun piItem(
    name: String,
    mime: String,
    bytes: ByteArray,
    existing: Int,
    pdfText: (ByteArray) -> String? = { null },
  ): JSONObject? {
    val count = existing
    // existing counts items already staged, so an item is refused once 8 are present; empty or
    // oversized files are refused too.
    if (count >= PI_MAX_ITEMS || bytes.isEmpty() || bytes.size > PI_MAX_BYTES) return null
    imageMime(name, mime)?.let {
      return JSONObject().put("type", "image").put("data", bytes.base64()).put("mimeType", it)
    }
    if (isPdf(name, bytes)) {
      // A null or blank extraction rejects the PDF.
      val text = pdfText(bytes)?.ifBlank { null } ?: return null
      return JSONObject().put("type", "text").put("text", "$name\n$text")
    }
    // Text items start with the file name on its own line, and non-text binary returns null.
    return utf8Text(bytes)?.let { JSONObject().put("type", "text").put("text", "$name\n$it") }
  }

  fun dshBlock(name: String, bytes: ByteArray): JSONObject? {
    if (bytes.size > DSH_MAX_BYTES) return null
    // Images are detected by magic bytes, so a misnamed image still becomes an image block.
    sniffImage(bytes)?.let {
      return JSONObject().put("type", "image").put("mimeType", it).put("data", bytes.base64())
    }
    // A non-image file whose name fails dshFileName is dropped as null.
    return dshFileName(name)?.let {
      JSONObject().put("type", "file").put("name", it).put("data", bytes.base64())
    }
  }

  /**
   * Preserve the file's name verbatim only when it cannot introduce path
   * separators or control characters.
   */
  fun dshFileName(name: String): String? =
    name.takeIf {
      // Any character below a space, such as a tab or a newline, is rejected.
      it.isNotBlank() &&
        it.length <= 255 &&
        !it.contains('/') &&
        !it.contains('\\') &&
        it.none { c -> c < ' ' }
    }

  /** UI-only label for a staged attachment. */
  fun chip(block: JSONObject, index: Int, fallback: String): ManagedAgentAttachmentChip {
    val image = block.optString("type") == "image"
    // The label falls back from the local name to "name", then to the first text line (at most 80
    // characters), then to the decoded last URI segment, and finally to a 1-based "fallback N", so
    // index 0 with fallback "File" gives "File 1".
    val name = block.optString(LOCAL_NAME).ifBlank { block.optString("name") }
      .ifBlank { if (block.optString("type") == "text") block.optString("text").lineSequence().firstOrNull().orEmpty().take(80) else "" }
      .ifBlank {
        block.optJSONObject("resource")?.optString("uri")
          ?.substringAfterLast('/')
          ?.let { name -> runCatching { URLDecoder.decode(name, "UTF-8") }.getOrNull() }
          .orEmpty()
      }.ifBlank { "$fallback ${index + 1}" }
    // Preview data and MIME are filled in only for image blocks.
    return ManagedAgentAttachmentChip(
      name,
      block.optString("data").takeIf { image && it.isNotBlank() },
      block.optString("mimeType").takeIf { image && it.isNotBlank() },
    )
  }

  private fun ByteArray.base64(): String = Base64.getEncoder().encodeToString(this)
}
