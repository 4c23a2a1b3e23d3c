/*
 * Composables that preview a downloaded CCFilePreview inside a sheet. An image is decoded on
 * Dispatchers.IO and drawn full width. A PDF first gets its page count on IO, then shows each page
 * in a lazy list row. Audio, video and every failure fall back to AgentOpenExternally, a message
 * with an open button wired to onOpen. renderPdfPage renders a single page synchronously and
 * returns the outcome as a Result.
 */
package com.belmevo.app.ui.codex

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belmevo.app.data.model.CCFilePreview
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A downloaded image, decoded off the main thread; a tap opens it in another app. */
@Composable
internal fun AgentNativeImage(preview: CCFilePreview, animated: Boolean, onOpen: () -> Unit) {
    // Starts as null and reruns when localPath changes. A null path or a failed decode leaves the
    // value null.
    val bitmap by produceState<Bitmap?>(null, preview.localPath) {
        value = withContext(Dispatchers.IO) { preview.localPath?.let { AgentFileImageDecoder.decode(File(it)) } }
    }
    // Copied into a local val so the null check can smart-cast it; a delegated property can't be
    // smart-cast.
    val image = bitmap
    // Null covers both the time before decoding finishes and a failed decode, so the
    // open-externally message shows in either case.
    if (image == null) AgentOpenExternally(L10n.agentFilePreviewImageExternal, onOpen)
    else Image(image.asImageBitmap(), preview.name, Modifier.fillMaxWidth().clickable(onClick = onOpen), contentScale = ContentScale.FillWidth)
}

/** A downloaded PDF, one rendered page per row. */
@Composable
internal fun AgentNativePdf(preview: CCFilePreview, onOpen: () -> Unit) {
    // Without a local file the failure fallback is drawn and the function returns at once.
    val path = preview.localPath ?: return AgentOpenExternally(L10n.agentFilePreviewPdfFailed, onOpen)
    // -1 stands for "still counting" until the IO call returns. The value is keyed by path, so a
    // new file starts counting again.
    val pages by produceState(-1, path) { value = withContext(Dispatchers.IO) { pdfPageCount(path) } }
    when (pages) {
        -1 -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        // Zero pages is handled as a failed PDF.
        0 -> AgentOpenExternally(L10n.agentFilePreviewPdfFailed, onOpen)
        else -> LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each row has its own produceState keyed by path and page. It starts as a failure, so
            // nothing is drawn until the page loads, and a page that fails to load also draws
            // nothing.
            items(pages) { page ->
                val rendered by produceState<Result<Bitmap>>(Result.failure(IllegalStateException("loading")), path, page) { loadPdfPage(path, page) }
                rendered.getOrNull()?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth) }
            }
        }
    }
}

/** Audio and video play in another app. */
@Composable
internal fun AgentNativeMedia(preview: CCFilePreview, onOpen: () -> Unit) =
    AgentOpenExternally(preview.name ?: L10n.agentFilePreviewOpenWith, onOpen)

/** A message and an "Open with" button for files the sheet does not draw itself. */
@Composable
internal fun AgentOpenExternally(message: String, onOpen: () -> Unit) {
    // Centres the message and its button in the available space, with 24 dp padding.
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(message, color = QuanemexColors.textSecondary, textAlign = TextAlign.Center)
        // The button runs onOpen directly.
        TextButton(onOpen, content = openWithButtonText)
    }
}

/** Renders one page at twice its point size on white; a failure is returned, not thrown. */
internal fun renderPdfPage(path: String, page: Int): Result<Bitmap> = runCatching {
    // The descriptor, renderer and page are each closed by use in reverse order of opening,
    // whether rendering succeeds or throws. Any exception, such as a missing file or an
    // out-of-range page, becomes Result.failure. The bitmap is twice the page's point size, so a
    // 612 by 792 page becomes 1224 by 1584 pixels.
    ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            renderer.openPage(page).use { pdfPage ->
                Bitmap.createBitmap(pdfPage.width * 2, pdfPage.height * 2, Bitmap.Config.ARGB_8888).also {
                    // A new ARGB bitmap is transparent. Filling it with white first gives pages
                    // without a background of their own a white one, so this must run before
                    // render.
                    it.eraseColor(AndroidColor.WHITE)
                    // Null clip and transform draw the whole page scaled to the full bitmap.
                    pdfPage.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }
}
