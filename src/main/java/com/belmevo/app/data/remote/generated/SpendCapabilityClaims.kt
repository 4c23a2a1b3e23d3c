/*
 * Represents claims as exactly one of two wrapped variants, AgentTurn or Stt, decoded from JSON
 * through the shared named codec.
 */
package com.belmevo.app.data.remote.generated

sealed interface SpendCapabilityClaims {
    data class AgentTurn(val value: SpendCapabilityClaimsAgentTurn) : SpendCapabilityClaims

    data class Stt(val value: SpendCapabilityClaimsStt) : SpendCapabilityClaims

    companion object {
        fun decode(json: String): SpendCapabilityClaims = FastClawNamedCodec.decodeNamed("SpendCapabilityClaims", json, SpendCapabilityClaims::class.java)
    }
}
