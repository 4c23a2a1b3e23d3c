/*
 * Converts the two-variant ToolApprovalBinding type to and from Gson JSON. Serializing writes only
 * the wrapped payload object, so the JSON has no wrapper key. Deserializing reads that same flat
 * shape back: it picks a variant from which keys are present plus the kind value, has Gson build
 * the payload class, then wraps it.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Adapter for ToolApprovalBinding serialization.
 */
internal object ToolApprovalBindingAdapter :
    JsonSerializer<ToolApprovalBinding>,
    JsonDeserializer<ToolApprovalBinding> {

    override fun serialize(
        src: ToolApprovalBinding,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement {
        // The payload's own kind field is the only marker of its variant in the output.
        return when (src) {
            is ToolApprovalBinding.HumanDevice -> context.serialize(src.value)
            is ToolApprovalBinding.PolicyWorkload -> context.serialize(src.value)
        }
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): ToolApprovalBinding {
        val obj = json.takeIf { it.isJsonObject }?.asJsonObject ?: error("ToolApprovalBinding must be an object")

        // Only key presence is checked here, not value types. Every human-device key must exist
        // before kind is read.
        if (obj.has("kind") && obj.has("approvalId") && obj.has("decisionHash") && obj.has("approverDeviceId") && obj.has("approverAuthSessionId") && obj.has("approverAuthSessionGeneration") && obj.has("approverDeviceKeyId") && obj.has("approverDeviceKeyGeneration") && obj.has("approverAccountRevocationEpoch")) {
            // An object holding all these keys but kind "policy_workload" falls through to the
            // next check.
            if (obj.get("kind")?.asString == "human_device") {
                val value = context.deserialize<ToolApprovalBindingHumanDevice>(json, ToolApprovalBindingHumanDevice::class.java)
                return ToolApprovalBinding.HumanDevice(value)
            }
        }
        // Same test, against the policy-workload key set.
        if (obj.has("kind") && obj.has("approvalId") && obj.has("decisionHash") && obj.has("policyRevision") && obj.has("policyApprovalRevision") && obj.has("policyEnginePrincipal") && obj.has("policyEngineIdentityGeneration") && obj.has("policyApprovalRevocationGeneration")) {
            if (obj.get("kind")?.asString == "policy_workload") {
                val value = context.deserialize<ToolApprovalBindingPolicyWorkload>(json, ToolApprovalBindingPolicyWorkload::class.java)
                return ToolApprovalBinding.PolicyWorkload(value)
            }
        }

        // error() throws IllegalStateException when a key is missing or kind matches neither
        // variant.
        error("No ToolApprovalBinding branch matched")
    }
}
