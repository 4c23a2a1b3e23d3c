/*
 * Gson data class for iOS App Attest evidence, built by DeviceEnrollmentEvidenceAdapter.
 */
package com.belmevo.app.data.remote.generated

public data class DeviceEnrollmentEvidenceIosAppAttest(
    val attestationObject: kotlin.String,
    val keyProof: kotlin.String,
    val kind: kotlin.String
)
