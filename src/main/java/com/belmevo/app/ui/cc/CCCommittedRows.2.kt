package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.ui.chat.outgoingMessageTime
import com.belmevo.app.util.stripQuanemexSendMarker
import org.json.JSONObject

fun ccCommittedRows(
    entry: CCEntry,
    absoluteIndex: Int,
    hidden: Boolean,
    mediaExhausted: Boolean
): List<CCBlock> {
    val rows = ArrayList<CCBlock>(1)
    ccCommittedBlock(entry, absoluteIndex, mediaExhausted)?.let {
        rows += if (hidden) {
            it.copy(hidden = true)
        } else {
            it
        }
    }
    // User messages get one extra image row per attached image.
    if (entry.kind == "user_text") {
        CCUserAttachmentPolicy.images(entry.media).forEachIndexed { index, media ->
            rows += CCBlock(
                id = CCUserAttachmentPolicy.imageRowId(
                    entry.stableId,
                    index,
                    absoluteIndex
                ),
                kind = CCBlockKind.Image,
                text = media.filename.orEmpty(),
                absoluteIndex = absoluteIndex,
                media = media,
                mediaExhausted = mediaExhausted || CCUserAttachmentPolicy.sourceFailed(media)
            )
        }
    }
    return rows
}

private fun ccCommittedBlock(
    e: CCEntry,
    absoluteIndex: Int,
    mediaExhausted: Boolean
): CCBlock? {
    val id = ccCommittedBlockId(e.stableId, absoluteIndex)
    val block = when (e.kind) {
        "user_text" -> CCBlock(
            id,
            CCBlockKind.User,
            CCUserAttachmentPolicy.bubbleText(
                stripQuanemexSendMarker(e.text.orEmpty()),
                e.media
            ),
            attachmentNames = CCUserAttachmentPolicy.fileNames(e.media),
            timeLabel = outgoingMessageTime(e.timestamp),
            showTail = !CCSyntheticUserInjection.matches(
                stripQuanemexSendMarker(e.text.orEmpty())
            )
        )
        "image" -> CCBlock(
            id, CCBlockKind.Image, e.text.orEmpty(),
            media = e.media,
            mediaExhausted = mediaExhausted || CCUserAttachmentPolicy.sourceFailed(e.media),
            toolImage = CCUserAttachmentPolicy.isToolImage(e)
        )
        "assistant_text" -> CCBlock(
            id, CCBlockKind.Assistant, e.text.orEmpty(),
            meta = e.outputTokens?.let { "$it tokens" }
        )
        "thinking" -> e.text.orEmpty().takeIf { it.isNotBlank() }?.let {
            CCBlock(
                id, CCBlockKind.Thinking, e.text.orEmpty()
            )
        }
        "tool_use" -> CCBlock(
            id, CCBlockKind.ToolUse, ccToolArgSummary(e),
            toolName = e.name, toolInputJson = e.inputJson,
            toolUseId = e.uuid
        )
        "tool_result" -> CCBlock(
            id, CCBlockKind.ToolResult, e.text.orEmpty(), toolError = e.isError,
            toolUseId = e.toolUseId
        )
        "system" -> CCBlock(
            id, CCBlockKind.System, e.text.orEmpty(), subtype = e.subtype
        )
        else -> e.text?.takeIf { it.isNotBlank() }?.let {
            CCBlock(
                id, CCBlockKind.System, it
            )
        }
    }
    return block?.copy(absoluteIndex = absoluteIndex)
}

private fun ccToolArgSummary(e: CCEntry): String {
    val raw = e.inputJson ?: return ""
    return try {
        val o = JSONObject(raw)
        listOf(
            "command",
            "file_path",
            "path",
            "pattern",
            "url",
            "description",
            "prompt",
            "query"
        ).firstNotNullOfOrNull { key ->
            if (o.has(key)) o.optString(key, "") else null
        } ?: ""
    } catch (_: Exception) {
        ""
    }
}
