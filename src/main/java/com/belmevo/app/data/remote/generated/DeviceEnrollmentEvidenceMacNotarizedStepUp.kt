/*
 * Gson data class for Mac notarized step-up evidence, which the adapter selects when kind is
 * "mac_notarized_step_up".
 */
package com.belmevo.app.data.remote.generated

public data class DeviceEnrollmentEvidenceMacNotarizedStepUp(
    val artifactHash: kotlin.String,
    val channel: DeviceEnrollmentEvidenceMacNotarizedStepUpChannel,
    val keyProof: kotlin.String,
    val kind: kotlin.String,
    val stepUpReceipt: kotlin.String
)
