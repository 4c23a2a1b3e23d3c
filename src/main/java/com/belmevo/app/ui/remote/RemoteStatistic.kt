/*
 * One timestamped statistic with named numbers, strings and flags.
 */
package com.belmevo.app.ui.remote

data class RemoteStatistic(
    val id: String,
    val type: String,
    val timestampUs: Double,
    val numbers: Map<String, Double> = emptyMap(),
    val strings: Map<String, String> = emptyMap(),
    val flags: Map<String, Boolean> = emptyMap()
) {
    /**
     * Returns null when the value is absent, non-finite or negative.
     */
    fun number(key: String): Double? =
        numbers[key]?.takeIf { it.isFinite() && it >= 0.0 }
}
