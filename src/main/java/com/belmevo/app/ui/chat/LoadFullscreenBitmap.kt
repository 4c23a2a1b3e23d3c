/*
 * Loads a full-size image from a URL into produce-state output, and uses a separate flag to mark
 * when the attempt is over, whether it gave a bitmap or null.
 */
package com.belmevo.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult

internal suspend fun ProduceStateScope<ImageBitmap?>.loadFullscreenBitmap(
    context: Context,
    url: String,
    finished: MutableState<Boolean>,
) {
    // The flag is reset first so a new load reads as unfinished until the fetch returns. It turns
    // true even when the value is null, which tells a failed load apart from one still running.
    finished.value = false
    value = fetchImage(context, url)
    finished.value = true
}

/** Decodes [url] through the app's image loader into a software bitmap; null when it cannot be loaded. */
internal suspend fun fetchImage(context: Context, url: String): ImageBitmap? {
    val request = ImageRequest.Builder(context).data(url).allowHardware(false).build()
    return (context.imageLoader.execute(request) as? SuccessResult)?.drawable?.toBitmap()?.asImageBitmap()
}
