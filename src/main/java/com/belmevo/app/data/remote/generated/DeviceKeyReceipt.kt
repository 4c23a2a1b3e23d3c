/*
 * Receipt for an enrolled device key, giving its id, generation, installation id and assurance
 * level.
 */
package com.belmevo.app.data.remote.generated

public data class DeviceKeyReceipt(
    val assurance: DeviceKeyReceiptAssurance,
    val deviceKeyGeneration: java.math.BigInteger,
    val deviceKeyId: kotlin.String,
    val logicalInstallationId: kotlin.String
) {
    public companion object {
        /**
         * Parses a JSON string by passing it, the type name and the class to
         * FastClawNamedCodec.decodeNamed.
         */
        public fun decode(json: String): DeviceKeyReceipt = FastClawNamedCodec.decodeNamed(
            "DeviceKeyReceipt",
            json,
            DeviceKeyReceipt::class.java
        )
    }
}
