/*
 * Fills the block with up to want bytes through RemoteFileTaskEngine.readFully and returns its
 * count, or -1 if that call throws.
 */
package com.belmevo.app.ui.remote.files

import java.io.InputStream

@Suppress("TooGenericExceptionCaught", "SwallowedException")
internal fun readBlock(
    stream: InputStream,
    block: ByteArray,
    want: Int,
): Int = runCatching { RemoteFileTaskEngine.readFully(stream, block, want) }.getOrDefault(-1)
