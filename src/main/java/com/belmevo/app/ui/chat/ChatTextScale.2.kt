package com.belmevo.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Scales every Compose measurement (text & padding alike) inside [content]
 * by [ChatTextScale.multiplier]. Composables read [LocalDensity] for dp/sp→px,
 * so scaling the density scales text and spacing together.
 */
@Composable
fun ChatPaperScale(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val base = LocalDensity.current
    val factor = ChatTextScale.multiplier().toFloat()
    // Only density is multiplied; fontScale keeps the user's font setting. Density 2.0 with factor
    // 1.25 gives 2.5px per dp.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density * factor, base.fontScale),
    ) {
        // The modifier is inside the scaled density, so its dp sizes scale too.
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) { content() }
    }
}
