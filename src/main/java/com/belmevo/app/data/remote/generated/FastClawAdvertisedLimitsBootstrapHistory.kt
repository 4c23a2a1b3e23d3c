/*
 * Immutable holder of twelve BigInteger limits: per-minute bootstrap and history counts by device,
 * IP and user, plus concurrency caps and byte and record maxima.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/**
 * Every field is required and non-null, so no limit can be left unset.
 */
data class FastClawAdvertisedLimitsBootstrapHistory (

    val bootstrapPerDeviceMinute: BigInteger,
    val bootstrapPerIpMinute: BigInteger,
    val bootstrapPerUserMinute: BigInteger,
    val concurrentPerDevice: BigInteger,
    val concurrentPerUser: BigInteger,
    val historyPerDeviceMinute: BigInteger,
    val historyPerIpMinute: BigInteger,
    val historyPerUserMinute: BigInteger,
    val maxBootstrapBytes: BigInteger,
    val maxBootstrapRecords: BigInteger,
    val maxHistoryBytes: BigInteger,
    val maxHistoryRecords: BigInteger

)
