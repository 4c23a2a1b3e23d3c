/*
 * Holds a tool approval payload with its algorithm, key id and signature, decoded from JSON.
 */
package com.belmevo.app.data.remote.generated

/**
 * decode hands the type name, JSON text and class to FastClawNamedCodec.
 */
data class SignedToolApprovalDecision(val algorithm: String, val keyId: String, val payload: ToolApprovalPayload, val signature: String) { companion object { fun decode(json: String): SignedToolApprovalDecision { return FastClawNamedCodec.decodeNamed("SignedToolApprovalDecision", json, SignedToolApprovalDecision::class.java) } } }
