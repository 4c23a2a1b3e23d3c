package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/** Human approver authority. */
data class ToolApprovalBindingHumanDevice(
    val approvalId: String,
    val approverAccountRevocationEpoch: BigInteger,
    val approverAuthSessionGeneration: BigInteger,
    val approverAuthSessionId: String,
    val approverDeviceId: String,
    val approverDeviceKeyGeneration: BigInteger,
    val approverDeviceKeyId: String,
    val decisionHash: String,
    val kind: String,
)
