package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class EnrollDeviceKeyRequest(
    val challengeId: String,
    val evidence: DeviceEnrollmentEvidence,
    val protocolVersion: BigInteger,
    val publicKey: String,
) {
    companion object {
        /**
         * The schema string is passed beside the class, so renaming the class leaves it
         * unchanged.
         */
        fun decode(json: String): EnrollDeviceKeyRequest = FastClawNamedCodec.decodeNamed(
            schema = "EnrollDeviceKeyRequest",
            json = json,
            type = EnrollDeviceKeyRequest::class.java,
        )
    }
}
