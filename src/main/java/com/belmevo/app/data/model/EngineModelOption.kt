/*
 * Selectable model option with optional effort and tiers.
 */
package com.belmevo.app.data.model

data class EngineModelOption(
        val model: String,
        val effort: String? = null,
        val label: String,
        val desc: String? = null,
        val serviceTiers: List<EngineServiceTier>? = null
) {
    /**
     * Joins model and effort with a pipe: model "m1" with effort "high" gives "m1|high", and a
     * null effort gives "m1".
     */
    val id: String
        get() {
            return effort?.let { "$model|$it" } ?: model
        }
}
