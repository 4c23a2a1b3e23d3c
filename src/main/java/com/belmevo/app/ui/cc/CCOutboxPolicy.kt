/*
 * Uploads count attachments with retries and returns Uploaded, Waiting, Abandoned or Failed. Each
 * pass checks currency and connectivity, gets a fresh token from prepare, and uploads the
 * remaining indices in order; errors go to classify and CCOutboxRetryPolicy.uploadStep, which
 * choose sleep-and-retry, wait or fail.
 */
package com.belmevo.app.ui.cc

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun uploadCCOutboxAttachments(
    count: Int,
    isCurrent: () -> Boolean,
    phoneOnline: () -> Boolean = { true },
    prepare: suspend () -> String,
    sessionReady: () -> Boolean,
    upload: suspend (index: Int, token: String) -> CCOutboxUploaded,
    classify: (Throwable) -> CCOutboxErrorKind = CCOutboxRetryPolicy::errorKind,
    sleep: suspend (Long) -> Unit = { delay(it) },
): CCOutboxUploadOutcome {
    val uploadedById = mutableListOf<CCOutboxUploaded>()
    var attempt = 0
    while (true) {
        if (!isCurrent()) return CCOutboxUploadOutcome.Abandoned
        if (!phoneOnline()) return CCOutboxUploadOutcome.Waiting
        try {
            val token = prepare()
            // Starts at the count already uploaded, so if index 2 of 5 fails, the retry resumes at
            // index 2 without re-sending 0 and 1.
            for (index in uploadedById.size until count) {
                uploadedById += upload(index, token)
            }
            return CCOutboxUploadOutcome.Uploaded(uploadedById.toList())
        } catch (err: CancellationException) {
            // Cancellation propagates instead of being classified and retried.
            throw err
        } catch (err: Exception) {
            if (!isCurrent()) return CCOutboxUploadOutcome.Abandoned
            val kind = classify(err)
            // Transport errors mean waiting only while the phone is offline; otherwise they go
            // through the retry policy.
            if (kind == CCOutboxErrorKind.Unreachable || (!phoneOnline() && kind == CCOutboxErrorKind.Transport)) {
                return CCOutboxUploadOutcome.Waiting
            }
            attempt += 1
            when (val step = CCOutboxRetryPolicy.uploadStep(kind, attempt)) {
                is CCOutboxStep.Retry -> sleep(step.afterMs)
                is CCOutboxStep.Wait -> return CCOutboxUploadOutcome.Waiting
                is CCOutboxStep.Fail -> return CCOutboxUploadOutcome.Failed(
                    if (!sessionReady() && step.reason == CCOutboxFailureReason.AttachmentUploadFailed) {
                        CCOutboxFailureReason.SessionNotReady
                    } else {
                        step.reason
                    },
                )
            }
        }
    }
}
