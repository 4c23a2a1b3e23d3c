/*
 * Reports a queued turn; position is a BigInteger, so it has no fixed upper bound.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawEventTurnQueued(
    val kind: String,
    val position: BigInteger,
)
