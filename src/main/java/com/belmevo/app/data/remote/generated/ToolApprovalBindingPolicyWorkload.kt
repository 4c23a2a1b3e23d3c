package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/** Policy-workload approver authority. */
data class ToolApprovalBindingPolicyWorkload(
    val approvalId: String,
    val decisionHash: String,
    val kind: String,
    val policyApprovalRevision: BigInteger,
    val policyApprovalRevocationGeneration: BigInteger,
    val policyEngineIdentityGeneration: BigInteger,
    val policyEnginePrincipal: String,
    val policyRevision: String,
)
