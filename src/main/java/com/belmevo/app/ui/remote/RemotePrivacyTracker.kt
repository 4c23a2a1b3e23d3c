/*
 * Tracks the host's privacy state and at most one outstanding settings request. Support comes from
 * the host's features at construction, from beginLookup followed by lookupFinished, or from any
 * received state. begin issues increasing request IDs. receive clears the pending request when a
 * state echoes its ID. abandon, transportLost and controlUnavailable drop the request otherwise.
 * Each posted notice gets a new serial, so a repeated kind still counts as new.
 */
package com.belmevo.app.ui.remote

/** Privacy state machine. It owns request sequencing, unsupported/overdue discovery,
 * the turned-off notice decision, resettable support lookup, and monotonic notice
 * identity. */
class RemotePrivacyTracker(hostFeatures: List<String>?) {
    /**
     * Null means unknown. A null feature list leaves it null, and a later lookup or received state
     * resolves it.
     */
    private var supported: Boolean? = hostFeatures?.contains("security.privacy.v1")
    private var stateOverdue = false
    private var state: RemotePrivacyState? = null
    private var pendingSequence: Long? = null
    private var pendingSettings: RemotePrivacySettings? = null
    private var notice: RemotePrivacyNotice? = null
    private var noticeSerial = 0L
    private var lookupRunning = false
    private var lookupDone = supported != null

    // Last issued request ID; the first request uses 1.
    private var sequence = 0L
    val canRequest: Boolean get() = state != null || (supported == true && stateOverdue)
    val needsLookup: Boolean get() = supported == null && state == null && !lookupRunning && !lookupDone
    val awaitingFirstState: Boolean get() = state == null && !stateOverdue
    fun ui() = RemotePrivacyUi(
        supported, supported == null && state == null && lookupDone && !lookupRunning, state,
        pendingSettings, notice, stateOverdue,
    )

    fun markStateOverdue(): Boolean { if (state == null) stateOverdue = true; return stateOverdue }
    fun post(kind: RemotePrivacyNoticeKind) { noticeSerial += 1; notice = RemotePrivacyNotice(noticeSerial, kind) }
    fun beginLookup(): Boolean {
        if (supported != null || state != null || lookupRunning) return false
        lookupRunning = true
        return true
    }
    fun resetLookup() { if (!lookupRunning) { lookupDone = false } }
    fun lookupFinished(features: List<String>?) {
        lookupRunning = false
        lookupDone = true
        if (supported == null && features != null) {
            supported = features.contains("security.privacy.v1")
        }
    }

    fun receive(value: RemotePrivacyState) {
        // A state echoing an ID below the pending one answers an older request and is dropped
        // entirely. For example, with 5 pending, an echo of 4 is ignored.
        if (value.requestId != null && pendingSequence?.let { value.requestId < it } == true) return
        supported = true
        stateOverdue = false
        val previous = state
        state = value
        val requestMatches = value.requestId != null && value.requestId == pendingSequence
        val settings = pendingSettings
        if (requestMatches) { pendingSequence = null; pendingSettings = null }
        // TurnedOff fires only when the host confirms our own request to switch the screen off
        // after a state that was not off. Returning here skips any reason notice.
        if (
            requestMatches && settings?.screen == false &&
            value.screen == RemotePrivacyScreen.OFF && previous != null && previous.screen != RemotePrivacyScreen.OFF
        ) { post(RemotePrivacyNoticeKind.TurnedOff); return }
        if (
            value.reason != null && (value.reason != previous?.reason || requestMatches)
        ) {
            RemotePrivacyPolicy.reasonNotice(value.reason)?.let(::post)
        }
    }

    fun begin(settings: RemotePrivacySettings): Long? {
        // The cap of 2^53−1 matches the requestId range that RemotePrivacyState.validate accepts.
        if (!canRequest || pendingSequence != null || sequence >= 9_007_199_254_740_991) return null
        sequence += 1
        pendingSequence = sequence
        pendingSettings = settings
        return sequence
    }

    fun abandon(sequence: Long, kind: RemotePrivacyNoticeKind?): Boolean {
        if (pendingSequence != sequence) return false
        pendingSequence = null
        pendingSettings = null
        kind?.let(::post)
        return true
    }

    /**
     * Losing the transport also forgets the state. canRequest then stays false until a new state
     * arrives, or until the state is marked overdue with support known.
     */
    fun transportLost() { pendingSequence = null; pendingSettings = null; state = null; stateOverdue = false }
    fun controlUnavailable() { pendingSequence = null; pendingSettings = null }
}
