/*
 * Models an approval binding as a sealed choice whose nested variants, HumanDevice and
 * PolicyWorkload, each wrap their own payload type.
 */
package com.belmevo.app.data.remote.generated

sealed interface ToolApprovalBinding {
    data class HumanDevice(val value: ToolApprovalBindingHumanDevice) : ToolApprovalBinding
    data class PolicyWorkload(val value: ToolApprovalBindingPolicyWorkload) : ToolApprovalBinding
    companion object {
        /**
         * Decoding goes through FastClawNamedCodec under the name "ToolApprovalBinding".
         */
        fun decode(json: String): ToolApprovalBinding =
            FastClawNamedCodec.decodeNamed("ToolApprovalBinding", json, ToolApprovalBinding::class.java)
    }
}
