/*
 * Sends the annotated bytes through the view model and clears the pending annotation state.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.runtime.MutableState

internal class AnnotationSend(
    private val viewModel: CursorConnectionViewModel,
    private val annotated: ByteArray,
    private val annotationState: MutableState<Pair<CursorArtifact, ByteArray>?>
) {
    suspend fun run() {
        // The state is cleared only on a true result, so a failed send keeps the annotation.
        if (viewModel.sendAnnotation(annotated)) {
            annotationState.value = null
        }
    }
}
