/*
 * Holds five BigInteger limits: burst, per-account maximum, and per-minute counts by device, IP
 * and user.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawAdvertisedLimitsConversationCreate (

    val burst: BigInteger,
    val maxPerAccount: BigInteger,
    val perDeviceMinute: BigInteger,
    val perIpMinute: BigInteger,
    val perUserMinute: BigInteger

)
