/*
 * Pairs the current selection with the list of selectable model options.
 */
package com.belmevo.app.data.model

data class EngineModelInfo(
        val current: EngineModelCurrent,
        val available: List<EngineModelOption>
)
