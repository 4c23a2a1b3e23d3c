/*
 * Captures one path so a no-argument click can forward it to the handler.
 */
package com.belmevo.app.ui.cursor

/**
 * 按产物文件路径打开文件的回调适配器。
 */
internal class OpenArtifactFileAction(
    private val onOpenArtifactFile: (String) -> Unit,
    private val path: String,
) : () -> Unit {
    override fun invoke() {
        onOpenArtifactFile(path)
    }
}
