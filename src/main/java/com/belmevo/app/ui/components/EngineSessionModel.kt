/*
 * Value type for EngineModelState.sessionModels: a model, optional effort and Long observedAt.
 */
package com.belmevo.app.ui.components

data class EngineSessionModel(
    val model: String,
    val effort: String?,
    val observedAt: Long
)
