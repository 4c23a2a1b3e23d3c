/*
 * Holds BigInteger limits: byte and event quotas per device, IP and user within a rolling window
 * in seconds, plus caps per page and per connection.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawAdvertisedLimitsReplay(
    val bytesPerDeviceWindow: BigInteger,
    val bytesPerIpWindow: BigInteger,
    val bytesPerUserWindow: BigInteger,
    val eventsPerDeviceWindow: BigInteger,
    val eventsPerIpWindow: BigInteger,
    val eventsPerUserWindow: BigInteger,
    val maxBytesPerPage: BigInteger,
    val maxEventsPerPage: BigInteger,
    val maxPagesPerConnection: BigInteger,
    val rollingWindowSeconds: BigInteger,
)
