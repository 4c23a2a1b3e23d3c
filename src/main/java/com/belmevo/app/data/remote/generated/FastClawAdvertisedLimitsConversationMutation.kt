/*
 * Holds four BigInteger limits as one immutable value with data-class equality and copy.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawAdvertisedLimitsConversationMutation(
    val burst: BigInteger,
    val perDeviceMinute: BigInteger,
    val perIpMinute: BigInteger,
    val perUserMinute: BigInteger,
)
