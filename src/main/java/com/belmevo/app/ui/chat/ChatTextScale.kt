/*
 * Holds the chat text-size level as observable Compose state and turns it into a multiplier that
 * ChatPaperScale applies to the density of its content. A stored raw string is passed to apply,
 * and parse maps null or unknown strings to Standard. Composables that call multiplier or scaled
 * therefore recompose when the level changes.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import kotlin.math.roundToInt

object ChatTextScale {
    const val STORAGE_KEY = "quanemex_text_scale"

    enum class Level(val raw: String) {
        Standard("standard"),
        Large("large"),
        ExtraLarge("extraLarge"),
    }

    /**
     * Backed by mutableStateOf, so readers such as ChatPaperScale recompose when apply changes it;
     * only apply inside this object can write it.
     */
    var level: Level by mutableStateOf(Level.Standard)
        private set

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
     * Rounds to the nearest whole number: base 15 at Large gives 15 × 1.18 = 17.7, which is
     * returned as 18.0.
     */
    fun scaled(base: Double, forLevel: Level = level): Double =
        (base * multiplier(forLevel)).roundToInt().toDouble()
}

/**
 * Scales every Compose measurement (text & padding alike) inside [content]
 * by [ChatTextScale.multiplier]. Composables read [LocalDensity] for dp/sp→px,
 * so scaling the density scales text and spacing together.
 */
@Composable
fun ChatPaperScale(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val base = LocalDensity.current
    val factor = ChatTextScale.multiplier().toFloat()
    CompositionLocalProvider(
        LocalDensity provides Density(base.density * factor, base.fontScale),
    ) {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) { content() }
    }
}
