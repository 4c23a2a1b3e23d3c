package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/**
 * Device branch of ToolExecutionTargetClaims, picked when "kind" is "device"; BigInteger holds
 * revision and generation numbers of any size.
 */
data class ToolExecutionTargetClaimsDevice(
    val accountOwnershipRevision: BigInteger,
    val accountOwnerUserId: String,
    val channelBindingHash: String,
    val deviceId: String,
    val executorDeviceKeyGeneration: BigInteger,
    val executorDeviceKeyId: String,
    val executorPrincipal: String,
    val kind: String,
    val targetBindingGeneration: BigInteger,
    val targetRevocationGeneration: BigInteger,
)
