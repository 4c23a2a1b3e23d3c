/*
 * Turns a record's state and completeness into a decision, where overwritten or damaged states win
 * over completeness.
 */
package com.belmevo.app.ring

object RingDeliveryPolicy {
  enum class Decision { OFFLINE, DAMAGED, LOST, WAIT }
  fun decide(complete: Boolean, state: RingProtocol.RecordState): Decision = when {
    state == RingProtocol.RecordState.OVERWRITTEN -> Decision.LOST
    state == RingProtocol.RecordState.DAMAGED -> Decision.DAMAGED
    complete -> Decision.OFFLINE
    else -> Decision.WAIT
  }
}
