/*
 * Local file to transfer, its name, and whether to remove it afterward.
 */
package com.belmevo.app.ui.remote.files

import java.io.File

data class RemoteFileTransferSource(
    val file: File,
    val name: String,
    val removeAfterTransfer: Boolean,
)
