/*
 * Carries the same four BigInteger fields as the conversation-mutation limits, but as a distinct
 * type that never equals it.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawAdvertisedLimitsCreateRetry(
    val burst: BigInteger,
    val perDeviceMinute: BigInteger,
    val perIpMinute: BigInteger,
    val perUserMinute: BigInteger,
)
