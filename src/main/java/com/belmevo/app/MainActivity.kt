package com.belmevo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Full-screen layer that consumes clicks so nothing underneath can be touched.
@Composable
private fun BlockingOverlay(
    content: @Composable () -> Unit,
) {
    // Remembered so recomposition keeps the same source; with indication null, taps draw no
    // ripple.
    val noRipple = remember { MutableInteractionSource() }
    // Children start at the top-left; fillMaxSize stretches the blocking layer over the whole
    // parent.
    Box(
        Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = noRipple,
                indication = null,
            ) { },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
