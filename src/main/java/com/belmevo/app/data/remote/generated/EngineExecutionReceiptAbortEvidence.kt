/*
 * Records when an abort happened and its source, both as plain strings.
 */
package com.belmevo.app.data.remote.generated

data class EngineExecutionReceiptAbortEvidence(
    val at: String,
    val source: String
)
