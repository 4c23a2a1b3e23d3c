package com.belmevo.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt

object ChatTextScale {
    const val STORAGE_KEY = "quanemex_text_scale"

    enum class Level(val raw: String) {
        Standard("standard"),
        Large("large"),
        ExtraLarge("extraLarge"),
    }

    /**
     * Compose state, so readers recompose when apply changes it.
     */
    var level: Level by mutableStateOf(Level.Standard)
        private set

    /**
     * Null or unknown strings fall back to Standard.
     */
    fun parse(raw: String?): Level =
        Level.entries.firstOrNull { it.raw == raw } ?: Level.Standard

    fun apply(raw: String?) {
        level = parse(raw)
    }

    fun multiplier(forLevel: Level = level): Double = when (forLevel) {
        Level.Standard -> 1.0
        Level.Large -> 1.18
        Level.ExtraLarge -> 1.35
    }

    /**
     * Rounds to a whole number, for example 15 at Large gives 17.7, which becomes 18.0.
     */
    fun scaled(base: Double, forLevel: Level = level): Double =
        (base * multiplier(forLevel)).roundToInt().toDouble()
}
