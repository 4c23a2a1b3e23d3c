/*
 * Holds two BigInteger caps on buffered bytes and buffered frames.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawAdvertisedLimitsSlowConsumer(
    val maxBufferedBytes: BigInteger,
    val maxBufferedFrames: BigInteger,
)
