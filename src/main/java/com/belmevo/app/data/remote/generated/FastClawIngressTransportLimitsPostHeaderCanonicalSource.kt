/*
 * Holds a single cap on concurrent requests per source IP address.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawIngressTransportLimitsPostHeaderCanonicalSource(
    val maxConcurrentRequestsPerSourceIp: BigInteger
)
