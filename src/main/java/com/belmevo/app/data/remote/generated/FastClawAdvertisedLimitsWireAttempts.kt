/*
 * Holds rate limits on wire attempts as the server advertises them, with per-minute counters
 * scoped by device, IP or user, plus burst and pre-auth allowances.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/**
 * Every count is a BigInteger, so values wider than Long are kept rather than cut down.
 */
data class FastClawAdvertisedLimitsWireAttempts(
    val burst: BigInteger,
    val cheapReplayPerDeviceMinute: BigInteger,
    val cheapReplayPerIpMinute: BigInteger,
    val cheapReplayPerUserMinute: BigInteger,
    val perDeviceMinute: BigInteger,
    val perIpMinute: BigInteger,
    val perUserMinute: BigInteger,
    val preAuthBurst: BigInteger,
    val preAuthPerIpMinute: BigInteger,
)
