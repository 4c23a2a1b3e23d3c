/*
 * Pure decision rules for holding and releasing remote frames, with no state of their own.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCFrame

object CodexHistoryHoldPolicy {
    enum class Release { None, KeepRemoteGap, Publish }

    fun release(
        lease: Long,
        currentLease: Long,
        held: Boolean,
        failed: Boolean,
        confirmedGap: Boolean,
    ): Release =
        when {
            // A stale lease gives None even when held: lease 3 with currentLease 4 releases
            // nothing.
            !releases(lease, currentLease, held) -> Release.None
            failed && confirmedGap -> Release.KeepRemoteGap
            else -> Release.Publish
        }

    /**
     * True for nine CCFrame types; any other frame gives false.
     */
    fun isRemotePaperFrame(frame: CCFrame): Boolean =
        frame is CCFrame.TranscriptAppend || frame is CCFrame.QuestionReplies ||
            frame is CCFrame.StreamTextDelta || frame is CCFrame.StreamThinkingDelta ||
            frame is CCFrame.ToolUse || frame is CCFrame.ToolResult ||
            frame is CCFrame.UserText || frame is CCFrame.ReasoningSummary ||
            frame is CCFrame.CodexSubagentActivity

    /**
     * Open only when a gap is confirmed and staging starts exactly at paperEnd.
     */
    fun batchStillOpen(stagedFrom: Int, paperEnd: Int, confirmsGap: Boolean): Boolean =
        confirmsGap && stagedFrom == paperEnd

    /**
     * Either hold buffers frames, but never while replaying.
     */
    fun buffersRemoteFrames(paperHeld: Boolean, remoteGapHeld: Boolean, replaying: Boolean): Boolean =
        (paperHeld || remoteGapHeld) && !replaying

    fun releases(lease: Long, currentLease: Long, held: Boolean): Boolean =
        held && lease == currentLease
}
