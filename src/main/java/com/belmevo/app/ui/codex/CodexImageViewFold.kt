/*
 * Collapses each run of adjacent image-view tool-use blocks into one block whose input JSON lists
 * the run's files. isImageView and groupFiles first do a cheap substring test and then parse to
 * confirm the activity field. fold keeps other blocks unchanged and copies each run's first block
 * with groupJson output and a widened history range. groupFiles reads a group back, and title and
 * details render it in Chinese or English.
 */
package com.belmevo.app.ui.codex

import org.json.JSONArray
import org.json.JSONObject

object CodexImageViewFold {
    const val GROUP_ACTIVITY = "image_view_group"

    /**
     * Null or blank input parses as an empty object, and malformed JSON gives null instead of
     * throwing.
     */
    private fun json(raw: String?): JSONObject? =
        runCatching { JSONObject(raw.takeUnless { it.isNullOrBlank() } ?: "{}") }.getOrNull()

    fun isImageView(block: CodexBlock): Boolean {
        if (block.kind != CodexBlockKind.ToolUse ||
            block.toolName != "codex_activity" ||
            block.inputJson?.contains("image_view") != true
        ) return false
        return json(block.inputJson)?.optString("activity") == "image_view"
    }

    /**
     * A missing file or unparsable input yields an empty string.
     */
    fun file(inputJson: String?): String =
        json(inputJson)?.optString("file").orEmpty().trim()

    fun groupJson(files: List<String>): String = JSONObject()
        .put("activity", GROUP_ACTIVITY)
        .put("files", JSONArray(files))
        .toString()

    fun groupFiles(toolName: String?, inputJson: String?): List<String>? {
        if (toolName != "codex_activity" ||
            inputJson?.contains(GROUP_ACTIVITY) != true
        ) return null
        val obj = json(inputJson) ?: return null
        if (obj.optString("activity") != GROUP_ACTIVITY) return null
        val array = obj.optJSONArray("files") ?: return null
        return List(array.length()) { array.optString(it) }
    }

    /**
     * The Chinese text has no singular form.
     */
    fun title(count: Int, zh: Boolean): String = if (zh) "已查看 $count 张图像"
    else if (count == 1) "Viewed an image" else "Viewed $count images"

    fun details(files: List<String>, zh: Boolean): String {
        val unnamed = if (zh) "（未命名）" else "(unnamed)"
        return files.joinToString("\n") { it.ifBlank { unnamed } }
    }

    fun fold(blocks: List<CodexBlock>): List<CodexBlock> {
        // When there is nothing to fold, the same list instance is returned.
        if (blocks.isEmpty() || blocks.none(::isImageView)) return blocks
        val result = ArrayList<CodexBlock>(blocks.size)
        var index = 0
        while (index < blocks.size) {
            val block = blocks[index]
            if (!isImageView(block)) {
                result += block
                index += 1
                continue
            }
            var end = index + 1
            // end is exclusive: image views at 2, 3 and 4 followed by text at 5 give end 5.
            while (end < blocks.size && isImageView(blocks[end])) end += 1
            val group = blocks.subList(index, end)
            // Ranges 3..4 and 7..9 merge to 3..9. Blocks without a range are skipped, and if none
            // has one the first block's range (null) is kept.
            val first = group.mapNotNull { it.historyRange?.first }.minOrNull()
            val last = group.mapNotNull { it.historyRange?.last }.maxOrNull()
            // The new activity "image_view_group" fails the exact activity check in isImageView,
            // so folding an already folded list changes nothing.
            result += block.copy(
                inputJson = groupJson(group.map { file(it.inputJson) }),
                historyRange = if (first != null && last != null) first..last else block.historyRange
            )
            index = end
        }
        return result
    }
}
