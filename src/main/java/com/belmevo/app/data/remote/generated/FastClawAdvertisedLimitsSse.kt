/*
 * Holds BigInteger caps on concurrent connections and on connect attempts per minute, each counted
 * per device, IP and user.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawAdvertisedLimitsSse(
    val concurrentPerDevice: BigInteger,
    val concurrentPerIp: BigInteger,
    val concurrentPerUser: BigInteger,
    val connectAttemptsPerDeviceMinute: BigInteger,
    val connectAttemptsPerIpMinute: BigInteger,
    val connectAttemptsPerUserMinute: BigInteger,
)
