/*
 * Binds one artifact so a byte-only annotate callback reaches the handler with that artifact
 * attached.
 */
package com.belmevo.app.ui.cursor

/**
 * 将标注字节连同所属产物一起交给 [onAnnotateArtifact] 的回调适配器。
 */
internal class AnnotateArtifactAction(
    private val onAnnotateArtifact: (CursorArtifact, ByteArray) -> Unit,
    private val artifact: CursorArtifact,
) : (ByteArray) -> Unit {
    override fun invoke(bytes: ByteArray) {
        onAnnotateArtifact(artifact, bytes)
    }
}
