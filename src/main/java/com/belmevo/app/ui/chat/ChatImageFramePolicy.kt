package com.belmevo.app.ui.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import kotlin.ranges.coerceIn

/**
 * Frame size, decode sampling and EXIF orientation for chat images, kept as
 * pure functions.
 *
 * Rows without pixel size fall back to [DEFAULT_WIDTH_DP] x [DEFAULT_HEIGHT_DP].
 */
internal object ChatImageFramePolicy {
    /** Fallback width for image rows that do not carry pixel size. */
    const val DEFAULT_WIDTH_DP = 220f

    /** Fallback height for image rows that do not carry pixel size. */
    const val DEFAULT_HEIGHT_DP = 165f

    /**
     * After scaling, the long side of a sized frame always lands on this value.
     */
    const val MAX_SIDE_DP = 220f

    /**
     * Short-side floor; very narrow images are widened to it, so aspect ratio is not kept.
     */
    const val MIN_SIDE_DP = 60f

    /** Target long side, in pixels, for decoded thumbnails. */
    const val THUMBNAIL_MAX_PIXELS = 720

    /**
     * Example: 1000x500 px gives 220 x 110 dp; 1000x100 px gives 220 x 60 dp (22 raised to 60).
     */
    fun frameDp(width: Int?, height: Int?): Pair<Float, Float> {
        if (width == null || height == null || width <= 0 || height <= 0) {
            return DEFAULT_WIDTH_DP to DEFAULT_HEIGHT_DP
        }
        val scale = MAX_SIDE_DP / maxOf(width, height)
        val frameWidth = (width * scale).coerceIn(MIN_SIDE_DP, MAX_SIDE_DP)
        val frameHeight = (height * scale).coerceIn(MIN_SIDE_DP, MAX_SIDE_DP)
        return frameWidth to frameHeight
    }

    /**
     * Power-of-two subsample size so the decoded long side stays at or above
     * [maxPixels]. Returns 1 (no subsampling) when halving would drop the long
     * side below [maxPixels].
     */
    fun sampleSize(
        width: Int,
        height: Int,
        maxPixels: Int,
    ): Int {
        var size = 1
        // Example: long side 3000, maxPixels 720: 3000/2=1500 and 3000/4=750 pass, 3000/8=375
        // fails, so 4.
        while (maxOf(width, height) / (size * 2) >= maxPixels) {
            size *= 2
        }
        return size
    }

    /**
     * Displayed (upright) pixel dimensions of an encoded image, read from the
     * bounds only and corrected for EXIF orientation. Null when the payload is
     * not a decodable image.
     */
    fun pixelSize(bytes: ByteArray): Pair<Int, Int>? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixel memory is
        // allocated.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        // An undecodable payload leaves the bounds non-positive.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        val orientation = orientationTransform(exifOrientation(bytes))
        // Bounds are in stored orientation, so quarter turns report the sides swapped.
        return if (orientation.swapsSides) {
            opts.outHeight to opts.outWidth
        } else {
            opts.outWidth to opts.outHeight
        }
    }

    /**
     * Reads the EXIF `Orientation` tag (1..8), defaulting to 1 (upright) when
     * absent or unreadable.
     */
    fun exifOrientation(bytes: ByteArray): Int = try {
        // Any EXIF parse failure falls back to upright.
        ExifInterface(ByteArrayInputStream(bytes))
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    } catch (_: Exception) {
        ExifInterface.ORIENTATION_NORMAL
    }

    /**
     * Maps an EXIF orientation to the rotate/flip that renders an encoded frame
     * upright. 1 and unknown values fold to identity ([Orientation] with 0°,
     * no flip).
     */
    fun orientationTransform(orientation: Int): Orientation = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> Orientation(90, false)
        ExifInterface.ORIENTATION_ROTATE_180 -> Orientation(180, false)
        ExifInterface.ORIENTATION_ROTATE_270 -> Orientation(270, false)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> Orientation(0, true)
        // Transpose and transverse pair a quarter turn with a horizontal mirror.
        ExifInterface.ORIENTATION_TRANSPOSE -> Orientation(90, true)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> Orientation(180, true)
        ExifInterface.ORIENTATION_TRANSVERSE -> Orientation(270, true)
        else -> Orientation(0, false)
    }

    /**
     * Applies [orientation] to [bitmap], returning a fresh upright bitmap (or
     * [bitmap] unchanged for identity). Recycles [bitmap] once a transformed
     * copy is produced.
     */
    fun upright(bitmap: Bitmap, orientation: Orientation): Bitmap {
        if (orientation.isIdentity) return bitmap
        val matrix = Matrix().apply {
            // Post-operations apply in call order: rotate first, then mirror.
            postRotate(orientation.rotationDegrees.toFloat())
            if (orientation.flipHorizontal) postScale(-1f, 1f)
        }
        val rotated =
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap may return the same instance, which must not be recycled.
        if (rotated !== bitmap) bitmap.recycle()
        return rotated
    }

    /** A rotate/flip to render an encoded frame upright. */
    data class Orientation(val rotationDegrees: Int, val flipHorizontal: Boolean) {
        val isIdentity: Boolean get() = rotationDegrees == 0 && !flipHorizontal

        /** True when 90°/270° swap the frame's width and height. */
        val swapsSides: Boolean get() = rotationDegrees == 90 || rotationDegrees == 270
    }
}
