/*
 * Sealed union of cloud and device target claims, each wrapping its field record; decode hands the
 * JSON and the union type to FastClawNamedCodec under this name.
 */
package com.belmevo.app.data.remote.generated

sealed interface ToolExecutionTargetClaims {
    data class Cloud(val value: ToolExecutionTargetClaimsCloud) : ToolExecutionTargetClaims
    data class Device(val value: ToolExecutionTargetClaimsDevice) : ToolExecutionTargetClaims


    companion object {
        fun decode(json: String): ToolExecutionTargetClaims = FastClawNamedCodec.decodeNamed("ToolExecutionTargetClaims", json, ToolExecutionTargetClaims::class.java)
    }
}
