/*
 * Currently selected model, effort and service tier, each possibly null.
 */
package com.belmevo.app.data.model

data class EngineModelCurrent(
        val model: String?,
        val effort: String?,
        val serviceTier: String?
)
