/*
 * Carries three BigInteger limits, two per account plus perUserMinute, with data-class equals,
 * hashCode and copy.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

public data class FastClawAdvertisedLimitsPreCreateCancel(
    val maxCompactedPerAccount: BigInteger,
    val maxUnmatchedPerAccount: BigInteger,
    val perUserMinute: BigInteger,
)
