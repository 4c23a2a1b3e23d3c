/*
 * Holds one immutable snapshot of engine model selection: the catalog of options, last observed
 * values beside configured ones, and session entries keyed by string.
 */
package com.belmevo.app.ui.components

import com.belmevo.app.data.model.EngineModelOption

/**
 * Every field has a default, so EngineModelState() gives an empty state whose phase is "idle".
 */
data class EngineModelState(
    val availableModels: List<EngineModelOption> = emptyList(),
    // Last observed model.
    val currentModel: String? = null,
    val currentModelId: String? = null,
    val currentEffort: String? = null,
    val currentServiceTier: String? = null,
    // Model configuration.
    val configModel: String? = null,
    val configModelId: String? = null,
    val configEffort: String? = null,
    val configServiceTier: String? = null,
    val currentModelIsLive: Boolean = false,
    val liveReceipt: Long = 0,
    val phase: String = "idle",
    val hasSavedCatalog: Boolean = false,
    val ownerKey: String? = null,
    val sessionModels: Map<String, EngineSessionModel> = emptyMap()
)
