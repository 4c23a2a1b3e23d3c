/*
 * Renders the artifact at a list index as a card, wrapping both callbacks in remembered adapters
 * so the card receives the same instances across recompositions until their keys change.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** 渲染单张产物卡片；仅当路径非空时提供打开文件的回调。 */
@Composable
internal fun LazyItemScope.CursorArtifactItem(
    index: Int,
    items: List<Any>,
    onAnnotateArtifact: (CursorArtifact, ByteArray) -> Unit,
    onOpenArtifactFile: (String) -> Unit,
) {
    // The cast throws if the item at this index is not a CursorArtifact.
    val artifact = items[index] as CursorArtifact
    // A blank or whitespace-only path yields null, so the card gets no open action.
    val openAction = artifact.path
        .takeIf { it.isNotBlank() }
        ?.let { file ->
            remember(onOpenArtifactFile, file) {
                OpenArtifactFileAction(
                    onOpenArtifactFile = onOpenArtifactFile,
                    path = file,
                )
            }
        }
    val onAnnotate = remember(onAnnotateArtifact, artifact) {
        AnnotateArtifactAction(
            onAnnotateArtifact = onAnnotateArtifact,
            artifact = artifact,
        )
    }
    CursorArtifactCard(
        artifact = artifact,
        onOpenFile = openAction,
        onAnnotate = onAnnotate,
    )

}
