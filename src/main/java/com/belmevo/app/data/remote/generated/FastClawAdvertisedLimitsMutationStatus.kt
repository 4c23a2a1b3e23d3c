/*
 * Pairs minIntervalSeconds with perDeviceMinute as unbounded BigInteger values, compared field by
 * field.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

public data class FastClawAdvertisedLimitsMutationStatus(
    val minIntervalSeconds: BigInteger,
    val perDeviceMinute: BigInteger,
)
