/*
 * Returns the staged image's width and height pair from ChatImageFramePolicy.pixelSize, or null.
 */
package com.belmevo.app.ui.chat

internal fun stagedPixelSize(stagedBytes: ByteArray): Pair<Int, Int>? =
    ChatImageFramePolicy.pixelSize(stagedBytes)
