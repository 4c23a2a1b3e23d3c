package com.belmevo.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap

private suspend fun ProduceStateScope<ImageBitmap?>.loadFullscreenBitmap(
    context: Context,
    url: String,
    finished: MutableState<Boolean>,
) {
    // finished stays false until fetchImage returns; a null result still counts as finished.
    finished.value = false
    value = fetchImage(context, url)
    finished.value = true
}
