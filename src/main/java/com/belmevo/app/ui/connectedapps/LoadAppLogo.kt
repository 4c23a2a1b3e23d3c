/*
 * Loads an app's logo from bundled assets, preferring a PNG and falling back to rendering an SVG
 * into a 96-pixel square bitmap. runCatching with getOrNull turns any thrown failure into null.
 */
package com.belmevo.app.ui.connectedapps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import com.caverock.androidsvg.SVG

internal fun loadAppLogo(id: String, context: Context): Bitmap? {
    // Only lowercase letters, digits and hyphens pass, so the id cannot add path separators to the
    // asset path.
    if (!id.matches(Regex("[a-z0-9-]+"))) return null
    return runCatching {
        val files = context.assets.list("connected-apps") ?: emptyArray()
        val svgName = "$id.svg"
        val pngName = "$id.png"
        when {
            // When both files exist, the PNG wins because it is checked first.
            files.contains(pngName) -> context.assets.open("connected-apps/$pngName").use { stream ->
                BitmapFactory.decodeStream(stream)
            }
            files.contains(svgName) -> context.assets.open("connected-apps/$svgName").use { stream ->
                val svg = SVG.getFromInputStream(stream)
                val size = 96
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                svg.documentWidth = size.toFloat()
                svg.documentHeight = size.toFloat()
                svg.renderToCanvas(Canvas(bitmap))
                bitmap
            }
            else -> null
        }
    }.getOrNull()
}
