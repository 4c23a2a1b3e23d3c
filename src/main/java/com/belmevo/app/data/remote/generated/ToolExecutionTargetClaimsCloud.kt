/*
 * Fields of the cloud variant; the adapter builds it only when kind is "cloud", and BigInteger
 * holds generation and revision numbers of any size.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class ToolExecutionTargetClaimsCloud(
    val accountOwnershipRevision: BigInteger,
    val accountOwnerUserId: String,
    val channelBindingHash: String,
    val executorPrincipal: String,
    val kind: String,
    val serviceId: String,
    val serviceIdentityGeneration: BigInteger,
    val targetBindingGeneration: BigInteger,
    val targetRevocationGeneration: BigInteger,
)
