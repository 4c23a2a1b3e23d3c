/*
 * Holds a device-key rotation request, including the new public key, and decodes it from JSON
 * through the shared named codec.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/**
 * Only oldKeyCrossSignature and stepUpEvidence are nullable; decode passes the type name and
 * class.
 */
data class RotateDeviceKeyRequest(val challengeId: String, val newPublicKey: String, val oldDeviceKeyId: String, val oldKeyCrossSignature: String?, val protocolVersion: BigInteger, val stepUpEvidence: DeviceEnrollmentEvidence?) { companion object { fun decode(json: String): RotateDeviceKeyRequest { return FastClawNamedCodec.decodeNamed("RotateDeviceKeyRequest", json, RotateDeviceKeyRequest::class.java) } } }
