/*
 * Creates a uniquely named temp file, such as preview-<random>.pdf for suffix "pdf", in the given
 * directory.
 */
package com.belmevo.app.ui.codex

import java.io.File

internal class CreatePreviewTempFile(
    private val suffix: String,
    private val directory: File,
) {
    suspend operator fun invoke(): File = File.createTempFile("preview-", ".$suffix", directory)
}
