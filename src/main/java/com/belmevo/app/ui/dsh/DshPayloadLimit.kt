/*
 * Checks a JSON array of content blocks and returns true only if the block count, the total
 * serialized size and the shape of every block all pass; the cheap whole-array checks run first,
 * then `all` checks each block and stops at the first one that fails.
 */
package com.belmevo.app.ui.dsh

import com.belmevo.app.ui.chat.ManagedAgentAttachmentPolicy
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

object DshPayloadLimit {
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, compared against the whole array's serialized form, so
     * Base64 data counts at its encoded length.
     */
    const val MAX_BYTES = 8 * 1024 * 1024
    private val imageTypes = setOf("image/png", "image/jpeg", "image/webp", "image/gif")

    // Accepts 1..128 blocks whose UTF-8 JSON fits in MAX_BYTES; each block must be a
    // text, image or file block with only its expected keys and valid Base64 data.
    fun accepts(blocks: JSONArray): Boolean {
        if (blocks.length() !in 1..128 ||
            blocks.toString().toByteArray().size > MAX_BYTES
        ) {
            return false
        }
        return (0 until blocks.length()).all { index ->
            val block = blocks.optJSONObject(index) ?: return@all false
            // optString gives an empty string for a missing type, so such a block falls through to
            // the else branch and fails.
            when (block.optString("type") ?: return@all false) {
                "text" -> (
                    block.opt("text") is String &&
                        block.keys().asSequence().toSet() == setOf("type", "text")
                )
                "image" -> {
                    block.optString("mimeType") in imageTypes &&
                        block.keys().asSequence().toSet() == setOf("type", "mimeType", "data") &&
                        block.optString("data").isNotEmpty() &&
                        runCatching { Base64.getDecoder().decode(block.getString("data")) }.isSuccess
                }
                "file" -> {
                    block.keys().asSequence().toSet() == setOf("type", "name", "data") &&
                        (block.opt("name") as? String)?.let {
                            // A name passes only when dshFileName returns non-null for it; a name
                            // that is not a string fails before this call.
                            ManagedAgentAttachmentPolicy.dshFileName(it)
                        } != null &&
                        runCatching { Base64.getDecoder().decode(block.getString("data")) }
                            .isSuccess
                }
                else -> false
            }
        }
    }
}
