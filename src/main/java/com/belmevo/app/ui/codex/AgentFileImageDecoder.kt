/*
 * Decodes a local image file into a Bitmap downsampled by AgentFilePreviewPolicy.inSampleSize, or
 * returns null when nothing decodes. The platform path runs first. Only if it yields null are the
 * file's bytes (up to 64 MiB) read, passed through AgentFileImageBytes.stripPngAncillaryChunks and
 * decoded from memory, reading bounds first and then decoding with the sample size.
 */
package com.belmevo.app.ui.codex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build

import java.io.File

object AgentFileImageDecoder {
    fun decode(file: File): Bitmap? {
        if (!file.isFile) return null
        platform(file)?.let { return it }
        // The in-memory retry loads the whole file, so any file over 64 MiB ends here with null.
        if (file.length() > 64L * 1024 * 1024) return null
        return AgentFileImageBytes.stripPngAncillaryChunks(file.readBytes())
            ?.let(::sampled)
    }

    private fun platform(file: File): Bitmap? =
        if (Build.VERSION.SDK_INT >= 28) {
            // Any exception from ImageDecoder falls back to BitmapFactory on the same file.
            runCatching {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
                    val sample = AgentFilePreviewPolicy.inSampleSize(info.size.width, info.size.height)
                    if (sample > 1) decoder.setTargetSampleSize(sample)
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            }.getOrElse { decodeFile(file) }
        } else decodeFile(file)

    private fun decodeFile(file: File): Bitmap? =
        runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            // A zero or negative bound means BitmapFactory could not read the header. Because
            // runCatching is inline, this return leaves decodeFile itself with null.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
                inSampleSize = AgentFilePreviewPolicy.inSampleSize(bounds.outWidth, bounds.outHeight)
            })
        }.getOrNull()

    private fun sampled(bytes: ByteArray): Bitmap? =
        runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                inSampleSize = AgentFilePreviewPolicy.inSampleSize(bounds.outWidth, bounds.outHeight)
            })
        }.getOrNull()
}
