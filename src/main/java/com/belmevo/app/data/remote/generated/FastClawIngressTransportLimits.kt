/*
 * Holds ingress transport limits, built from JSON through the shared named codec. Top-level
 * deadlines, byte sizes and counts sit beside four nested groups of stage-specific settings.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/**
 * Every numeric field is BigInteger, so large JSON values are not cut to a fixed-width type.
 */
data class FastClawIngressTransportLimits(
    val bodyDeadlineMilliseconds: BigInteger,
    val bodyGraceMilliseconds: BigInteger,
    val caddyPreHeader: FastClawIngressTransportLimitsCaddyPreHeader,
    val cloudflareEdge: FastClawIngressTransportLimitsCloudflareEdge,
    val headerDeadlineMilliseconds: BigInteger,
    val idleDeadlineMilliseconds: BigInteger,
    val maxBodyBytes: BigInteger,
    val maxHeaderBytes: BigInteger,
    val maxHeaderCount: BigInteger,
    val maxSingleHeaderBytes: BigInteger,
    val maxUrlBytes: BigInteger,
    val minimumBodyBytesPerSecond: BigInteger,
    val nodePreHeader: FastClawIngressTransportLimitsNodePreHeader,
    val postHeaderCanonicalSource: FastClawIngressTransportLimitsPostHeaderCanonicalSource,
) {
    companion object {
        /**
         * Passes the type name, the raw JSON and the target class to
         * FastClawNamedCodec.decodeNamed and returns its result.
         */
        fun decode(json: String): FastClawIngressTransportLimits =
            FastClawNamedCodec.decodeNamed(
                "FastClawIngressTransportLimits",
                json,
                FastClawIngressTransportLimits::class.java,
            )
    }
}
