/*
 * Quality presets that pair a stored string with a maximum dimension and a frame rate.
 */
package com.belmevo.app.ui.remote

enum class RemoteQualityProfile(
    val raw: String,
    val maximumDimension: Int,
    val fps: Int
) {
    Responsive("responsive", 1_280, 60),
    Balanced("balanced", 2_560, 30),
    Sharp("sharp", 3_840, 60);

    companion object {
        val pickerOrder = listOf(Balanced, Responsive, Sharp)
        /**
         * A null or unmatched stored string falls back to Balanced.
         */
        fun resolved(storedRaw: String?) = entries.firstOrNull { it.raw == storedRaw } ?: Balanced
    }
}
