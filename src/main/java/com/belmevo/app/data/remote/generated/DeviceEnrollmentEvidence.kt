/*
 * Models platform evidence as a sealed interface with one wrapper per platform, each holding its
 * payload in value, so a when over it can be exhaustive.
 */
package com.belmevo.app.data.remote.generated

/** Platform evidence for a device enrollment challenge. */
sealed interface DeviceEnrollmentEvidence {
  data class AndroidKeyAttestation(val value: DeviceEnrollmentEvidenceAndroidKeyAttestation) : DeviceEnrollmentEvidence
  data class IosAppAttest(val value: DeviceEnrollmentEvidenceIosAppAttest) : DeviceEnrollmentEvidence
  data class MacNotarizedStepUp(val value: DeviceEnrollmentEvidenceMacNotarizedStepUp) : DeviceEnrollmentEvidence

  companion object {
    /**
     * Asks for the interface type, so the codec must pick the concrete wrapper.
     */
    fun decode(json: String): DeviceEnrollmentEvidence = FastClawNamedCodec.decodeNamed("DeviceEnrollmentEvidence", json, DeviceEnrollmentEvidence::class.java)
  }
}
