/*
 * Picks what to do with a record. A complete record becomes AUTO only when it is fresh, its seal
 * reason is deliberate and the accepted route still matches the current one.
 */
package com.belmevo.app.ring

object RingDraftPolicy {
  const val FRESH_WINDOW_MS = 60_000L
  enum class Decision { AUTO, OFFLINE, DAMAGED, LOST, WAIT }

  fun decide(
    complete: Boolean,
    state: RingProtocol.RecordState,
    reason: RingProtocol.SealReason,
    accepted: RingProtocol.RouteSnapshot?,
    current: RingProtocol.RouteSnapshot,
    sealedAtMs: Long,
    nowMs: Long,
  ): Decision = when {
    state == RingProtocol.RecordState.OVERWRITTEN -> Decision.LOST
    state == RingProtocol.RecordState.DAMAGED -> Decision.DAMAGED
    !complete -> Decision.WAIT
    else -> {
      // Fresh means sealed within the last 60 s and not in the future; e.g. sealed at 1000, a now
      // of 61000 is fresh and 61001 is not.
      val fresh = sealedAtMs > 0 && nowMs - sealedAtMs in 0..FRESH_WINDOW_MS
      // All three revisions and the context token must match, and a zero context token never
      // counts as safe.
      val routeSafe = accepted != null && accepted.accountRev == current.accountRev &&
        accepted.phoneRouteRev == current.phoneRouteRev && accepted.voiceRingRev == current.voiceRingRev &&
        accepted.contextToken == current.contextToken && accepted.contextToken != 0L
      if (fresh && routeSafe && reason.deliberate) Decision.AUTO else Decision.OFFLINE
    }
  }
}
