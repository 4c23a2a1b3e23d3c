/*
 * Holds enrollment challenge fields as raw strings, timestamps included, with no parsing or
 * checks; decode passes the JSON to the shared named codec.
 */
package com.belmevo.app.data.remote.generated

/** Device enrollment challenge metadata. */
data class DeviceEnrollmentChallenge(
  val challengeId: String,
  val expiresAt: String,
  val nonce: String,
  val requiredStepUpAtOrAfter: String,
) {
  companion object {
    fun decode(json: String): DeviceEnrollmentChallenge = FastClawNamedCodec.decodeNamed("DeviceEnrollmentChallenge", json, DeviceEnrollmentChallenge::class.java)
  }
}
