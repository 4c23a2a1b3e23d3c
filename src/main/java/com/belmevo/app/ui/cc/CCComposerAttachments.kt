package com.belmevo.app.ui.cc

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.belmevo.app.ui.chat.PendingAttachment
import com.belmevo.app.util.queryDisplayName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Replaces attachment [id] in the composer's list with [transform] of it. */
internal fun patchAttachment(
    attachments: SnapshotStateList<PendingAttachment>,
    id: String,
    transform: (PendingAttachment) -> PendingAttachment,
) {
    val index = attachments.indexOfFirst { it.id == id }
    if (index >= 0) attachments[index] = transform(attachments[index])
}

/** Puts [text] and [restoredAttachments] back into the composer, the cursor at the end. */
internal fun restoreIntoComposer(
    attachments: SnapshotStateList<PendingAttachment>,
    fieldState: MutableState<TextFieldValue>,
    text: String,
    restoredAttachments: List<PendingAttachment>,
) {
    fieldState.value = TextFieldValue(text, TextRange(text.length))
    attachments.clear()
    attachments.addAll(restoredAttachments)
}

/**
 * Gives a failed send back to the composer, its trailing links turned back into the attachments
 * the composer still remembers. A composer the user has typed into again is left alone: false.
 */
internal fun restoreFailedSend(
    sentAttachments: LinkedHashMap<String, PendingAttachment>,
    attachments: SnapshotStateList<PendingAttachment>,
    fieldState: MutableState<TextFieldValue>,
    payload: String,
    draftAttachments: List<PendingAttachment> = emptyList(),
): Boolean {
    if (fieldState.value.text.isNotBlank() || attachments.isNotEmpty()) return false
    val restore = AgentComposerRestorePolicy.fromPayload(payload, sentAttachments)
    restoreIntoComposer(attachments, fieldState, restore.text, draftAttachments.ifEmpty { restore.attachments })
    return true
}

/** Reads a picked file into a composer attachment; null when it can't be read. */
internal suspend fun readComposerAttachment(context: Context, uri: Uri): PendingAttachment? {
    val resolver = context.contentResolver
    val bytes = withContext(Dispatchers.IO) {
        runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    } ?: return null
    return PendingAttachment(
        filename = queryDisplayName(context, uri) ?: uri.lastPathSegment ?: "file",
        mediaType = resolver.getType(uri) ?: "application/octet-stream",
        bytes = bytes,
        uploading = false,
    )
}

/** Stages a shared file in the composer and uploads it through [uploader]; null when unreadable. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun stageAttachment(
    attachments: SnapshotStateList<PendingAttachment>,
    uploader: suspend (ByteArray, String, String) -> String,
    context: Context,
    onSendMessage: (String, List<PendingAttachment>) -> Unit,
    fieldState: MutableState<TextFieldValue>,
    uri: Uri,
    maxImagePx: Int,
): PendingAttachment? {
    val staged = readComposerAttachment(context, uri)?.copy(uploading = true) ?: return null
    attachments += staged
    val url = runCatching { uploadAttachment(staged, uploader) }.getOrNull()
    AttachmentPatcher(attachments)(staged.id) { it.copy(uploading = false, failed = url == null, uploadedUrl = url) }
    return staged
}
