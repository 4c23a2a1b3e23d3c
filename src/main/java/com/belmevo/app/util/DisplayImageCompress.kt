package com.belmevo.app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlin.math.max

/**
 * Re-encodes a picture as a JPEG sized for display: upright (EXIF rotation applied) with its
 * longer side at most MAX_EDGE pixels. Smaller pictures keep their size.
 */
object DisplayImageCompress {
    const val MAX_EDGE = 1920
    const val DEFAULT_QUALITY = 80

    /** Throws IllegalArgumentException when bytes are no picture Android can decode. */
    fun displayJpeg(bytes: ByteArray, quality: Int = DEFAULT_QUALITY): ByteArray {
        val bitmap = decode({ ByteArrayInputStream(bytes) }) { options ->
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } ?: throw IllegalArgumentException("Image could not be decoded")
        return ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bitmap.recycle()
            out.toByteArray()
        }
    }

    /** Writes the JPEG to output; false when input can't be decoded or output can't be written. */
    fun displayJpegFile(input: File, output: File, quality: Int = DEFAULT_QUALITY): Boolean {
        val bitmap = decode({ input.inputStream() }) { options ->
            BitmapFactory.decodeFile(input.path, options)
        } ?: return false
        return try {
            output.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        } catch (_: java.io.IOException) {
            false
        } finally {
            bitmap.recycle()
        }
    }

    private fun decode(open: () -> InputStream, read: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        read(bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Power-of-two sampling while a half-size decode still covers MAX_EDGE.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_EDGE) sample *= 2
        val decoded = read(BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val scale = MAX_EDGE.toFloat() / max(decoded.width, decoded.height)
        val matrix = Matrix()
        if (scale < 1f) matrix.postScale(scale, scale)
        val degrees = runCatching { open().use { ExifInterface(it).rotationDegrees() } }.getOrDefault(0)
        if (degrees != 0) matrix.postRotate(degrees.toFloat())
        if (matrix.isIdentity) return decoded
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            .also { if (it !== decoded) decoded.recycle() }
    }

    private fun ExifInterface.rotationDegrees(): Int =
        when (getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
}
