package com.belmevo.app.ui.codex

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** `produceState` body that renders a PDF page off the main thread. */
internal suspend fun ProduceStateScope<Result<Bitmap>>.loadPdfPage(path: String, page: Int) {
    // Rendering runs on Dispatchers.IO so file I/O never blocks the composition thread.
    value = withContext(Dispatchers.IO) { renderPdfPage(path, page) }
}
