package com.belmevo.app.ui.cc

/**
 * Whether a local "new" draft card may be rebound to its canonical session id.
 * Only a [CCNewSessionAdoptProof.Landed] proof allows it.
 */
fun ccShouldAdoptNewSessionDraft(
    sessionId: String,
    hasCanonicalPendingId: Boolean,
    proof: CCNewSessionAdoptProof,
): Boolean = sessionId == "new" && hasCanonicalPendingId && proof == CCNewSessionAdoptProof.Landed

/**
 * A "new" draft waiting on its canonical id reuses its pending PTY when that PTY is
 * still writable, instead of spawning another one.
 */
fun ccShouldReusePendingPty(
    sessionId: String,
    pendingTermId: String?,
    hasCanonicalPendingId: Boolean,
): Boolean = sessionId == "new" && hasCanonicalPendingId &&
    ccIsWritablePty(pendingTermId)

/**
 * A stalled first inject on a "new" draft gets a single retry, and only while a
 * writable PTY exists.
 */
fun ccShouldRetryFirstInject(
    sessionId: String,
    proof: CCNewSessionAdoptProof,
    alreadyRetried: Boolean,
    hasWritablePty: Boolean,
): Boolean = sessionId == "new" &&
    proof == CCNewSessionAdoptProof.Stalled &&
    !alreadyRetried &&
    hasWritablePty

/**
 * Which session id the card stream should use. A draft still on "new" streams from
 * [pendingRealSessionId] once a real id is known; otherwise [sessionId] is used.
 */
fun ccNewSessionStreamId(sessionId: String, pendingRealSessionId: String?): String {
    // Blank or whitespace-only pending ids count as unknown; " abc " is trimmed to "abc".
    val real = pendingRealSessionId?.trim().orEmpty()
    // A pending id equal to "new" is ignored, so a draft never streams from the placeholder id
    // itself.
    if (sessionId == "new" && real.isNotEmpty() && real != "new") return real
    // A session id other than "new" is returned unchanged, even when a pending id exists.
    return sessionId
}
