/*
 * Converts device enrollment evidence between JSON and one of three wrapped variants for Gson.
 * Deserializing requires a JSON object and tries the iOS, Android and Mac branches in that order.
 * The chosen branch lets the Gson context build its data class from the whole element, and
 * anything else throws IllegalStateException through error. Serializing unwraps the variant and
 * writes only its data class.
 */
package com.belmevo.app.data.remote.generated

internal object DeviceEnrollmentEvidenceAdapter :
    com.google.gson.JsonDeserializer<DeviceEnrollmentEvidence>,
    com.google.gson.JsonSerializer<DeviceEnrollmentEvidence> {
    override fun deserialize(json: com.google.gson.JsonElement, typeOfT: java.lang.reflect.Type, context: com.google.gson.JsonDeserializationContext): DeviceEnrollmentEvidence {
        if (json.isJsonObject) {
            val obj = json.asJsonObject
            // A branch matches only when every key of its variant is present and "kind" equals its
            // tag; for example, kind "ios_app_attest" without keyProof fails here and ends at the
            // error below.
            if (obj != null && obj.has("kind") && obj.has("attestationObject") && obj.has("keyProof") && (obj.get("kind")?.asString == "ios_app_attest")) {
                return DeviceEnrollmentEvidence.IosAppAttest(context.deserialize(json, DeviceEnrollmentEvidenceIosAppAttest::class.java))
            }
            if (obj != null && obj.has("kind") && obj.has("integrityToken") && obj.has("certificateChain") && obj.has("keyProof") && (obj.get("kind")?.asString == "android_key_attestation")) {
                return DeviceEnrollmentEvidence.AndroidKeyAttestation(context.deserialize(json, DeviceEnrollmentEvidenceAndroidKeyAttestation::class.java))
            }
            if (obj != null && obj.has("kind") && obj.has("stepUpReceipt") && obj.has("artifactHash") && obj.has("channel") && obj.has("keyProof") && (obj.get("kind")?.asString == "mac_notarized_step_up")) {
                return DeviceEnrollmentEvidence.MacNotarizedStepUp(context.deserialize(json, DeviceEnrollmentEvidenceMacNotarizedStepUp::class.java))
            }
            error("No DeviceEnrollmentEvidence branch matched")
        }
        error("DeviceEnrollmentEvidence must be an object")
    }
    /**
     * No kind is added here, so the output depends on the data class's own kind field.
     */
    override fun serialize(src: DeviceEnrollmentEvidence, typeOfSrc: java.lang.reflect.Type, context: com.google.gson.JsonSerializationContext): com.google.gson.JsonElement {
        return when (src) {
            is DeviceEnrollmentEvidence.IosAppAttest -> context.serialize(src.value)
            is DeviceEnrollmentEvidence.AndroidKeyAttestation -> context.serialize(src.value)
            is DeviceEnrollmentEvidence.MacNotarizedStepUp -> context.serialize(src.value)
        }
    }
}
