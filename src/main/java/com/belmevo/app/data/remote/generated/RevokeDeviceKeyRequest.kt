/*
 * Holds a device-key revocation request and decodes it from JSON through the shared named codec.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/**
 * deviceKeyId is nullable; protocolVersion is a BigInteger.
 */
data class RevokeDeviceKeyRequest(val deviceKeyId: String?, val protocolVersion: BigInteger, val requestId: String, val scope: RevokeDeviceKeyRequestScope) { companion object { fun decode(json: String): RevokeDeviceKeyRequest { return FastClawNamedCodec.decodeNamed("RevokeDeviceKeyRequest", json, RevokeDeviceKeyRequest::class.java) } } }
