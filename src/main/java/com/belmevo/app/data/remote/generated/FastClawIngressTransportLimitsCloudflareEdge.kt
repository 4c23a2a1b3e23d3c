/*
 * Holds three per-client-IP edge limits: burst size, concurrent requests and requests per minute.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawIngressTransportLimitsCloudflareEdge(
    val burstPerClientIp: BigInteger,
    val maxConcurrentRequestsPerClientIp: BigInteger,
    val maxRequestsPerClientIpMinute: BigInteger
)
