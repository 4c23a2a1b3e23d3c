/*
 * Holds pre-header connection caps, one global and one per trusted peer.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawIngressTransportLimitsNodePreHeader(
    val maxConnectionsGlobal: BigInteger,
    val maxConnectionsPerTrustedPeer: BigInteger
)
