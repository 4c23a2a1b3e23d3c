/*
 * Gson data class for Android key attestation evidence, read and written through
 * DeviceEnrollmentEvidenceAdapter.
 */
package com.belmevo.app.data.remote.generated

public data class DeviceEnrollmentEvidenceAndroidKeyAttestation(
    val certificateChain: List<kotlin.String>,
    val integrityToken: kotlin.String,
    val keyProof: kotlin.String,
    val kind: kotlin.String
)
