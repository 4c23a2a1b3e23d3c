/*
 * Stages the files of a share handoff into the composer and reports read failures through the
 * share store. When the handoff asks to send and sending is allowed, it records a composer
 * snapshot in shareSendRequested rather than sending itself.
 */
package com.belmevo.app.ui.cc

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import com.belmevo.app.ui.chat.PendingAttachment
import com.belmevo.app.ui.share.ShareFileStaging
import com.belmevo.app.ui.share.ShareHandoff
import com.belmevo.app.ui.share.ShareHandoffStore
import com.belmevo.app.ui.share.ShareToAgentPolicy
import com.belmevo.app.util.L10n
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun sendShareHandoff(
    handoff: ShareHandoff,
    shareStore: ShareHandoffStore,
    maySend: Boolean,
    expectedText: String,
    context: Context,
    attachments: SnapshotStateList<PendingAttachment>,
    uploader: suspend (ByteArray, String, String) -> String,
    onSendMessage: (String, List<PendingAttachment>) -> Unit,
    fieldState: MutableState<TextFieldValue>,
    shareSendRequested: MutableState<ShareToAgentPolicy.ComposerSnapshot?>,
) {
    val results = try {
        // One result per handoff file, in order; a file whose path no longer exists yields null
        // and is not staged.
        handoff.files.map { file ->
            if (!File(file.path).exists()) {
                null
            } else {
                val uri = ShareFileStaging.uriFor(context, file)
                stageAttachment(
                    attachments = attachments,
                    uploader = uploader,
                    context = context,
                    onSendMessage = onSendMessage,
                    fieldState = fieldState,
                    uri = uri,
                    maxImagePx = 10,
                )
            }
        }
    } catch (e: CancellationException) {
        // The read-failure notice is shown on cancellation too, and the exception is rethrown so
        // the coroutine still cancels.
        shareStore.notice(L10n.ShareToAgent.readFailedInApp)
        throw e
    }
    // An empty file list counts as all accepted. For example, three files with one missing gives
    // false, so the notice shows and no send is requested even when send and maySend are both
    // true.
    val allAccepted = results.all { it != null }
    if (!allAccepted) shareStore.notice(L10n.ShareToAgent.readFailedInApp)
    if (handoff.send && allAccepted && maySend) {
        val restoreText = expectedText
        shareSendRequested.value = ShareToAgentPolicy.ComposerSnapshot(
            text = restoreText,
            attachmentIds = results.mapNotNull { it?.id }.toSet(),
        )
    } else if (handoff.send && !maySend) {
        shareStore.notice(L10n.ShareToAgent.cannotSendNow)
    }
}
