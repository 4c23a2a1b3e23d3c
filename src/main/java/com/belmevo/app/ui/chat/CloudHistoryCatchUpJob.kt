/*
 * Pages one history scope's cloud history backwards from its checkpoint, reconciles the fetched
 * rows with held and stored local rows, persists the rows that should change and then commits the
 * checkpoint. Progress is kept in the model's pending batch, so a run that stops early can be
 * resumed by a later run for the same scope. Revisions captured when a batch starts are compared
 * at the end, and the result is written into followUp. After each suspension the scope is checked
 * against the model's current scope, and the job stops quietly if it has changed.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.service.PushReadEvidence
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import org.json.JSONException

/**
 * Pages the cloud history of one history scope back to its checkpoint, persists the
 * reconciled rows and commits the catch-up state. Failures are reported through
 * [ChatViewModel.failCloudCatchUp] while the scope is still current.
 */
internal class CloudHistoryCatchUpJob(
    private val model: ChatViewModel,
    private val mode: String,
    private val session: String,
    private val scope: String,
    private val checkpointKey: String,
    private val followUp: Ref.BooleanRef,
) {
    suspend fun run() {
        try {
            catchUp()
        } catch (error: TimeoutCancellationException) {
            // The 15-second paper lookup timeout ends up here and counts as a failure. It has to
            // be caught before the general cancellation clause, because
            // TimeoutCancellationException is a CancellationException.
            if (scope == model.historyScope) model.failCloudCatchUp(scope, error)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (scope == model.historyScope) model.failCloudCatchUp(scope, error)
        }
    }
    private suspend fun catchUp() {
        val oldest = model.chatMessageDao.oldestId(mode, session)
        // Holds zero or one id. An empty list means there were no local rows for this mode and
        // session.
        val existingIds = listOfNotNull(oldest)
        if (scope != model.historyScope) return
        // Stored only the first time a scope is seen, so later runs keep the original answer to
        // whether local rows existed.
        if (scope !in model._cloudPaperOrigins.value) {
            model._cloudPaperOrigins.value = model._cloudPaperOrigins.value + (scope to existingIds.isNotEmpty())
        }

        val anchor = CloudHistoryCheckpointPolicy.begin(
            existingIds,
            model.cloudHistoryCheckpoints.getString(checkpointKey, null),
        )
        // The bootstrap anchor is written synchronously, and only when no checkpoint exists yet. A
        // failed commit aborts the run before any paging starts.
        if (!model.cloudHistoryCheckpoints.contains(checkpointKey) &&
            !model.cloudHistoryCheckpoints.edit().putString(checkpointKey, anchor).commit()
        )
            throw IllegalStateException("History bootstrap checkpoint could not be saved")

        // Resume the pending batch of this scope, or start a new one and capture
        // the revisions it is read against.
        val existingBatch = model.cloudCatchUpBatch?.takeIf { it.scope == scope }
        // Revisions are captured only for a new batch. A resumed batch keeps the captures from its
        // first run, so changes made since then still count at the end.
        var batch = existingBatch ?: CloudHistoryCatchUpBatch(
            scope,
            CloudHistoryCheckpointPolicy.anchorIds(existingIds, anchor),
            ChatMessage::messageId,
        ).also {
            model.cloudCatchUpBatch = it
            model.capturedLegacyRevision = model.cloudLegacyRevision
            model.capturedInvalidationRevision = model.cloudInvalidations.capture()
        }
        var anchorRecovered = false
        while (!batch.complete) {
            val raw = try {
                model.cloudApi.getCloudHistoryPage(session, batch.cursor, mode)
            } catch (error: CancellationException) {
                throw error
            } catch (error: IllegalStateException) {
                // An IllegalStateException from the API is reported as a page for another mode,
                // not as a transport error.
                throw CloudHistoryInvalidPageException("History page for another mode", error)
            } catch (error: Exception) {
                // An unavailable cursor is re-anchored once per catch-up.
                if (!anchorRecovered && batch.cursor != null &&
                    CloudHistoryRecoveryPolicy.isCursorUnavailable(error)
                ) {
                    // The anchor can be reset only once per run. A second unavailable cursor, or
                    // one on the first page (null cursor), is rethrown.
                    coroutineContext.ensureActive()
                    if (scope != model.historyScope) return
                    batch = batch.reanchored()
                    model.cloudCatchUpBatch = batch
                    anchorRecovered = true
                    continue
                }
                throw error
            }
            // The fetch suspended, so cancellation and a scope change are checked before the page
            // is used.
            coroutineContext.ensureActive()
            if (scope != model.historyScope) return

            val (rows, cursor, hasMore) = try {
                // Pages of another session are rejected before decoding.
                if (raw.getString("sessionKey") != session) {
                    throw CloudHistoryInvalidPageException("History page for another session")
                }
                Triple(
                    model.decodeCloudHistoryRows(raw, session, mode),
                    raw.optString("cursor").takeIf { it.isNotBlank() && it != "null" },
                    raw.getBoolean("hasMore"),
                )
            } catch (error: JSONException) {
                throw CloudHistoryInvalidPageException("Undecodable history page", error)
            }
            batch.appendOlder(rows, cursor, hasMore)
        }

        val held = model.heldCloudRows.toMap()
        val liveRevision = model.cloudLiveRevision
        val durableCandidates = batch.rows.map { row ->
            held[row.messageId]?.takeIf { FastClawTurnFramePolicy.keepsLocal(it, row) } ?: row
        }
        val ids = durableCandidates.map(ChatMessage::messageId)
        val existing = model.storedRows(mode, session, ids + held.keys)
        // The join is told whether the legacy revision moved since the batch began.
        val joined = CloudHistoryPublicationPolicy.join(
            durableCandidates,
            held.values.toList(),
            model.cloudLegacyRevision > model.capturedLegacyRevision,
            ChatMessage::messageId,
        )
        // A stored local row wins over the joined row when the turn-frame policy keeps the local
        // one.
        val revisionSafe = joined.map { row ->
            val local = existing[row.messageId]
            if (local == null)
                return@map row
            if (FastClawTurnFramePolicy.keepsLocal(local, row)) local else row
        }
        val protectedIds = revisionSafe.map(ChatMessage::messageId).toSet()
        // Rows missing locally are always written. Existing rows are written only on a turn change
        // or when the refresh policy prefers the cloud content or timestamp.
        val rowsToPersist = revisionSafe.filter { cloud ->
            val local = existing[cloud.messageId] ?: return@filter true
            if (FastClawTurnFramePolicy.turnChanged(local, cloud)) return@filter true
            ChatHistoryRefreshPolicy.shouldReplaceLocalRow(
                local.content,
                local.timestamp,
                cloud.content,
                cloud.timestamp,
            )
        }
        // The crossed gap is marked on the paper bounds while the rows are
        // persisted; the mark is reset afterwards unless the bounds moved on.
        val pass = model.paperSelection(mode, session)
        val crossedGap = model.paperBigGapLower(pass, revisionSafe, existing)
        // The gap is marked only when the paper selection crosses one. Otherwise previousBounds
        // stays null and no reset happens.
        val previousBounds = crossedGap?.let { model.currentPaperBounds(pass).copy(cloudGapOlderReached = true) }
        previousBounds?.let { model.paperBounds.value = it }
        fun resetBoundsIfUnchanged() {
            // Bounds that someone else replaced in the meantime are left alone.
            if (previousBounds == null || model.paperBounds.value != previousBounds) return
            model.paperBounds.value = if (scope == model.historyScope) {
                ChatPaperBounds(pass, crossedGap)
            } else previousBounds.copy(cloudGapOlderReached = false)
        }
        try {
            // If the insert reports the scope is no longer current, the run returns. The
            // checkpoint and pending batch stay unchanged, while the finally block still resets
            // the bounds.
            if (rowsToPersist.isNotEmpty() &&
                !model.chatMessageDao.insertHistoryIfCurrent(rowsToPersist) { scope == model.historyScope }
            ) return
        } finally {
            resetBoundsIfUnchanged()
        }

        if (scope != model.historyScope) return
        if (revisionSafe.isNotEmpty()) withTimeout(15_000L) {
            CloudHistoryCatchUpPaperLookup(model, pass, revisionSafe).find()
        }

        if (scope != model.historyScope) return
        for ((messageId, row) in held) {
            // A held row is released only if it is still the same object that was snapshotted and
            // was part of the published rows.
            if (messageId in protectedIds && model.heldCloudRows[messageId] == row)
                model.heldCloudRows.remove(messageId)
        }
        // The checkpoint moves to the batch's last row and is written asynchronously. An empty
        // batch leaves it unchanged.
        batch.rows.lastOrNull()?.messageId?.let {
            model.cloudHistoryCheckpoints.edit().putString(checkpointKey, it).apply()
        }
        model.cloudCatchUpBatch = null
        model.firstPaperFailure.value = null
        model.cloudRetryAttempt = 0
        if (!batch.hasMore) model._historyEndScope.value = scope
        // The older-history cursor is seeded only when the scope started with no local rows.
        if (existingIds.isEmpty()) {
            model.historyCursorScope = scope
            model.olderHistoryCursor = batch.cursor
        }

        // A follow-up is requested when the legacy revision, the live revision or the
        // invalidations moved during this catch-up.
        followUp.element = model.cloudLegacyRevision > model.capturedLegacyRevision ||
            model.cloudLiveRevision > liveRevision ||
            model.cloudInvalidations.needsReadAfter(model.capturedInvalidationRevision)
        if (!followUp.element) {
            // A manual refresh still waiting for an invalidation keeps the overlay and the
            // catch-up scope in place.
            if (model.manualRefreshAwaitingInvalidation) return
            model.historyOverlay.value = null
            model.cloudCatchUpScope = null
            // Each push proof is reported as fetched once and then dropped.
            model.cloudPushProofs.forEach { PushReadEvidence.fetched(it) }
            model.cloudPushProofs.clear()
            // The refresh is marked successful only if it is still loading, so a refresh that
            // already ended is not overwritten.
            if (model._refreshState.value == RefreshState.LOADING) {
                model.refreshTimeoutJob?.cancel()
                model._refreshState.value = RefreshState.SUCCESS
                model.scheduleRefreshBadgeDismiss()
            }
        }
    }

}
