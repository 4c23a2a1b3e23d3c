package com.belmevo.app.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

// Graphics-layer callback that applies the animated scale of the brand mode row to both axes.
private fun Modifier.brandModeRowGraphicsLayer(scale: State<Float>): Modifier =
    graphicsLayer {
        // Same factor on both axes, so the row scales uniformly and keeps its proportions.
        scaleX = brandModeRowScale(scale)
        scaleY = brandModeRowScale(scale)
    }
