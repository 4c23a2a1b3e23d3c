/*
 * Immutable holder of three BigInteger limits: a burst and two per-minute counts.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawAdvertisedLimitsCancel (

    val burst: BigInteger,
    val perDeviceMinute: BigInteger,
    val perUserMinute: BigInteger

)
