/*
 * Global and per-trusted-peer connection caps, held by FastClawIngressTransportLimits as
 * caddyPreHeader.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawIngressTransportLimitsCaddyPreHeader(
    val maxConnectionsGlobal: BigInteger,
    val maxConnectionsPerTrustedPeer: BigInteger,
)
