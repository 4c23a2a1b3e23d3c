/*
 * Runs delivery for one queued message. It uploads the message's attachments through
 * QuanemexOutboxUploader and saves the returned attachment list on the row. It then transmits the
 * message, marks it failed, or leaves it waiting. waitingSendIds and uploadingSends on the view
 * model are shared state keyed by messageId. The finally block removes the uploadingSends entry
 * only while it still maps to the running Job.
 */
package com.belmevo.app.ui.chat

import kotlinx.coroutines.delay
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.websocket.MessageAttachment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * Uploads the attachments of a queued message and then either transmits it,
 * marks it as failed, or keeps it waiting for a later send.
 */
internal suspend fun CoroutineScope.startDeliveryJob(
    viewModel: ChatViewModel,
    attachments: List<MessageAttachment>,
    owner: SubscriptionAccount,
    row: ChatMessage,
    mode: String,
    extra: JSONObject,
    account: String,
) {
    try {
        // The trailing lambda gives the uploader a check that the active subscription account is
        // still owner.
        val outcome = QuanemexOutboxUploader.uploadAll(
            attachments,
            AwaitPickUploadOutcome(viewModel),
            ReadOutboxBytes(viewModel, account),
            UploadMediaStep(viewModel, owner),
            { delay(it) },
        ) { viewModel.subscriptions.state.value.account == owner }
        // If the account changed during the upload, nothing is written, but the finally cleanup
        // still runs.
        if (viewModel.subscriptions.state.value.account != owner) return
        // The attachments are saved for both outcomes, so a failed row keeps whatever the uploader
        // returned.
        viewModel.chatMessageDao.updateAttachments(row.messageId, MessageAttachment.encodeList(outcome.attachments))
        when (outcome) {
            is QuanemexOutboxUploader.Outcome.Failed -> {
                // The policy weighs the failure against sendReady(mode). If it does not fail the
                // row now, the id stays in waitingSendIds for a later send.
                if (QuanemexSendPolicy.failsAfterUpload(outcome.failure, viewModel.sendReady(mode))) {
                    viewModel.waitingSendIds.remove(row.messageId)
                    viewModel.chatMessageDao.failUnsent(row.messageId, outcome.failure.reason.code)
                } else {
                    viewModel.waitingSendIds.add(row.messageId)
                }
            }

            is QuanemexOutboxUploader.Outcome.Ready -> {
                // If connectionMode changed after the job started, the row fails with
                // TARGET_CHANGED instead of being sent elsewhere.
                if (mode != viewModel.connectionMode.value) {
                    viewModel.waitingSendIds.remove(row.messageId)
                    viewModel.chatMessageDao.failUnsent(row.messageId, QuanemexSendFailure.TARGET_CHANGED.code)
                    return
                }
                // The entry is removed before transmit, so the finally check then finds nothing to
                // remove.
                viewModel.uploadingSends.remove(row.messageId)
                viewModel.transmit(
                    row.copy(attachmentsJson = MessageAttachment.encodeList(outcome.attachments)),
                    extra,
                )
            }
        }
    } finally {
        // Only clear the upload entry if it still belongs to this job.
        if (viewModel.uploadingSends[row.messageId] == coroutineContext[Job]) {
            viewModel.uploadingSends.remove(row.messageId)
        }
    }
}
